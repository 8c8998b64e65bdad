// Stand-in: declares the framework's parcelable for Debian's aidl.
package android.widget;

parcelable RemoteViews;
