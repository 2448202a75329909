// Stand-in for the OneDrive SDK's Folder facet: marks an Item as a folder.
package com.onedrive.sdk.extensions;

public class Folder {
}
