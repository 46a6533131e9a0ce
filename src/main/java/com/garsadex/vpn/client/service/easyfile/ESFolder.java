/*
 * Plain holder for one storage folder's name, text, icon name, count, storage id and
 * storage-control bits, with getters and setters and no further logic.
 */
package com.garsadex.vpn.client.service.easyfile;

public class ESFolder {

    private String name = "";
    private int storageControl = 0;
    /**
     * Defaults describe an unset folder: storage id -1, as ESFile.getStorageId returns when there
     * is no id, and control 0, for which ESCommon.getPermissions is false for every bit.
     */
    private int storageId = -1;
    private String text = "";
    private String imageName = "file";
    private int num = 0;
    
    public String getImageName() {
        return imageName;
    }
    
    public String getName() {
        return name;
    }
    
    public int getNum() {
        return num;
    }
    
    public int getStorageControl() {
        return storageControl;
    }
    
    public int getStorageId() {
        return storageId;
    }
    
    public String getText() {
        return text;
    }
    
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setNum(int num) {
        this.num = num;
    }
    
    public void setStorageControl(int storageControl) {
        this.storageControl = storageControl;
    }
    
    public void setStorageId(int storageId) {
        this.storageId = storageId;
    }
    
    public void setText(String text) {
        this.text = text;
    }
}
