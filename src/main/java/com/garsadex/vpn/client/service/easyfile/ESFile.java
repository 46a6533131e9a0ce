/*
 * Value object for one entry of the file browser and its transfer: display name, '/'-separated
 * virtual path in the "/__cloud/<storage_id>/..." layout, size, modification time in milliseconds,
 * icon name, flags and an attached EsTransferTask. initWithCloudAbsolutePath builds an instance
 * from a cloud listing map, and the path helpers split the virtual path to get the storage id or
 * the in-storage part. Equality combines name, path and the task's destination path, so both tasks
 * must be non-null for two entries to be equal.
 */
package com.garsadex.vpn.client.service.easyfile;

import java.util.Map;

public class ESFile implements Comparable {
    
    private String name;
    private boolean isDirectory;
    private String path;
    private long modifyTime;
    private long size;
    private String imageName;
    private boolean isCloudFile;
    private String absolutePath;
    private EsTransferTask task;
    private Object userData;
    
    /**
     * Defaults use a single space for name and path and attach a fresh task, so getEsTransferTask
     * is non-null unless setEsTransferTask(null) is called.
     */
    public ESFile() {
    	name = " ";
    	isDirectory = false;
    	path = " ";
    	modifyTime = 0;
    	size = 0;
    	imageName = "file";
    	absolutePath = "";
    	task = new EsTransferTask();
    }
    
    public int compareTo(ESFile another)
    {
        return -1;
    }
    
    @Override
    public int compareTo(Object another)
    {
        return compareTo((ESFile) another);
    }
    
    /**
     * Copies the strings and clones the task but drops userData, so a copy carries no caller
     * attachment.
     */
    public ESFile clone() {
        ESFile file = new ESFile();
        file.name = new String(this.name);
        file.isDirectory = this.isDirectory;
        file.path = new String(this.path);
        file.modifyTime = this.modifyTime;
        file.size = this.size;
        file.imageName = new String(this.imageName);
        file.isCloudFile = this.isCloudFile;
        file.absolutePath = new String(this.absolutePath);
        file.userData = null;
        file.task = this.task.clone();
        return file;
    }
    
    public String getAbsolutePath() {
        return this.absolutePath;
    }
    
    /**
     * Returns the part after the storage id joined with backslashes: "/__cloud/5/docs/a.txt" gives
     * docs\a.txt, while a storage root or a null or empty path gives "".
     */
    public String getAppPath() {
        StringBuilder sb = new StringBuilder();
        if (path == null || path.equals("")) {
        	return sb.toString();
        }
        String[] strArr = path.split("/");
        if (strArr != null && strArr.length > 3) {
            for (int i = 3; i < strArr.length; i++ ) {
                if (i == strArr.length - 1) {
                    sb.append(strArr[i]);
                } else {
                    sb.append(strArr[i]).append('\\');
                }
            }
        }
        return sb.toString();
    }
    
    public EsTransferTask getEsTransferTask() {
    	return task;
    }
    
    /**
     * Reads the third '/'-segment as the storage id, e.g. 5 for "/__cloud/5/x"; a missing or
     * non-numeric segment gives -1.
     */
    public int getStorageId() {
        if (path != null && !path.equals("")) {
            String[] strArr = path.split("/");
            if (strArr.length > 2) {
                try {
                    int storgage_id = Integer.valueOf(strArr[2]);
                    return storgage_id;
                } catch (NumberFormatException e) {
                }
            }
        }
        return -1;
    }
    
    public String getImageName() {
        return imageName;
    }

    public long getModifyTime() {
        return modifyTime;
    }
    
    public String getName() {
        return name;
    }
    
    public String getPath() {
        return path;
    }
    
    public long getSize() {
        return size;
    }
    
    /**
     * Builds a new ESFile instead of filling this one: the file argument becomes the path, the
     * name is cut after its last '/', type "1" marks a directory, and the icon is "folder", the
     * text after the last '.', or "file"; e.g. name "a/report.pdf" gives "report.pdf" with icon
     * "pdf".
     */
    ESFile initWithCloudAbsolutePath(String file, Map param) {
    
    	String strModifyTime = (String)param.get("last_modify");
        long _modify_time = 0;
        
        // last_modify is in seconds and is scaled to milliseconds, so "1700" becomes 1700000; a
        // missing, empty or non-numeric value leaves 0.
        if (strModifyTime != null && !strModifyTime.equals("")) {
            try {
                _modify_time = Long.valueOf(strModifyTime);
                _modify_time *= 1000;
            } catch (NumberFormatException e) {
                
            }            
        }
        
        // Unlike last_modify, size has no fallback: a missing or non-numeric value throws
        // NumberFormatException.
        long _size = Long.valueOf((String)param.get("size"));          
        ESFile esfile = new ESFile();
        String name = (String)param.get("name");
        if (name.contains("/")) {
        	int id = name.lastIndexOf("/");
        	if (id != -1) {
        		name = name.substring(id+1);        		
        	}
        }

        esfile.setName(name);
        boolean isDir = ((String)param.get("type")).equals("1");
        esfile.setDirectory(isDir);
        esfile.setPath(file);
        esfile.setModifyTime(_modify_time);
        esfile.setSize(_size);
        String imgName;
        if (isDir) {
            imgName = "folder";
        } else {
            int id = name.lastIndexOf(".");
            if (id == -1) {
                imgName = "file";
            } else {
                imgName = name.substring(id+1);
            }
        }
        esfile.setImageName(imgName);

        return esfile;
    }

    public boolean isCloudFile() {
        return isCloudFile;
    }
    
    public boolean isDirectory() {
        return isDirectory;
    }
    
    public void setAbsolutePath(String path) {
        this.absolutePath = path;
    }
    
    public void setCloudFile(boolean isCloudFile) {
        this.isCloudFile = isCloudFile;
    }
    
    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }
    
    public void setEsTransferTask(EsTransferTask task) {
    	this.task = task;
    }
    
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
    
    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public void setSize(long size) {
        this.size = size;
    }
    
    /**
     * Entries are equal when name, path and task destination path all match; hashCode uses only
     * name and path, so equal entries hash alike.
     */
    public boolean equals(Object obj) {
        //Check for null
        if(obj == null){
            return false;
        }
         
        //Check for type
        if((obj instanceof ESFile) == false){
            return false;
        }
         
        ESFile other = (ESFile) obj;
        if (other == null || other.getEsTransferTask() == null) {
        	return false;
        }
        EsTransferTask mTask = this.getEsTransferTask();
        EsTransferTask otherTask = other.getEsTransferTask();
        
        if (mTask == null || otherTask == null) {
            return false;
        }
        else if (this.getName().equals(other.getName()) && this.getPath().equals(other.getPath()) && mTask.getDstAbsolutePath().equals(otherTask.getDstAbsolutePath()) ){	
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = name == null ? 0 : name.hashCode();
        result = 31 * result + (path == null ? 0 : path.hashCode());
        return result;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
