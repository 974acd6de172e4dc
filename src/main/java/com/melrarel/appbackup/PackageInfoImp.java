/*
 * Holds the details of one app package: label, icon, version, size text, install time, source
 * directory, and whether a copy is on the sd card and at what path. A selection flag records each
 * item's check state. Items sort by trimmed label through compareTo, while toString returns the
 * label untrimmed.
 */
package com.melrarel.appbackup;

import android.graphics.drawable.Drawable;

public class PackageInfoImp implements Comparable<PackageInfoImp> {

    private String label;
    private Drawable icon;
    private boolean onSdcard;
    private String sdcardFilePath;
    private String packageName;
	private String versionNumber;
	/**
	 * Read and written only through isChecked and setChecked, and false until set.
	 */
	private boolean isSelected;
	private String fileSizeStr;
	/**
	 * Stays 0 until setInstalledDate is called, and no unit is fixed here.
	 */
	private long installedDate;
	private String sourceDir;

    public String getFileSizeStr() {
		return fileSizeStr;
	}

	public long getInstalledDate() {
		return installedDate;
	}

	public void setInstalledDate(long installedDate) {
		this.installedDate =installedDate;
	}
	
	public void setFileSizeStr(String fileSizeStr) {
		this.fileSizeStr = fileSizeStr;
	}

	public Drawable getIcon() {
		return icon;
	}
	
	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}


	public boolean isChecked() {
		return isSelected;
	}

	public void setChecked(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns the label exactly as set, without trimming, and returns null if no label was
        // set.
        return label;
    }
    
    public String getLabel() {
        // Trims on every call, so "  Mail " gives "Mail", and a null label throws
        // NullPointerException here.
        return label.trim();
    }
    
    public void setLabel(String s) {
        label = s;
    }

    public boolean isOnSdcard() {
        return onSdcard;
    }
    
    public void setOnSdcard(boolean b) {
        onSdcard = b;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public void setPackageName(String pname) {
        packageName = pname;
    }
    
    public String getSdcardFilePath() {
        return sdcardFilePath;
    }

    public void setSdcardFilePath(String filename) {
        sdcardFilePath = filename;
    }

	public String getSourceDir() {
		return sourceDir;
	}

	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(PackageInfoImp another) {
        // Uses String.compareTo on both trimmed labels, so the order is case-sensitive. A null
        // label on either object throws NullPointerException.
        return getLabel().compareTo(another.getLabel());
    }
}
