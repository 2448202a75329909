// Stand-in for the OneDrive SDK's Item: a file or folder (folder set) of the drive; children is
// set when the item was fetched with expand("children").
package com.onedrive.sdk.extensions;

public class Item {
    public String id;
    public String name;
    public Folder folder;
    public IItemCollectionPage children;
}
