/*
 * Adds no members; it is RBGalleryWriterActivity under another class name.
 */
package com.melviria;

public class RBAppLovinActivity extends RBGalleryWriterActivity
{
}
