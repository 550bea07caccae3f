package com.facebook.share.model;

/** Stand-in for the Facebook share SDK (not served here): what a share dialog is given. */
public abstract class ShareContent {
}
