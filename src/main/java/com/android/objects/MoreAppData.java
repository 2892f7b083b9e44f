package com.android.objects;

/** An app shown in the more-apps row; a tap opens the store page of app_package. */
public class MoreAppData {
    public String app_icon_url;
    public String app_package;
}
