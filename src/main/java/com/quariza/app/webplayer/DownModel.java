/*
 * Holds one download queue entry: the relative file string, the base URL it is appended to, and a
 * type code. DownLoadHelper reads the string and URL; toString prints all three.
 */
package com.quariza.app.webplayer;

public class DownModel {
	//私有属性下载内容的id str和url
	private String _downString;
	private String _downUrl;
	private int _downType;

	public DownModel() {
		super();
	}
	//下载str
	public void SetDownString(String _dString) {
		this._downString = _dString;
	}
	//下载url
	public void SetDownUrl(String _url) {
		this._downUrl = _url;
	}
	//下载类型
	public void SetDownType(int _type) {
		this._downType = _type;
	}
	
	public String GetDownString() {
		return this._downString;
	}
	
	public String GetDownUrl() {
		return this._downUrl;
	}
	
	public int GetDownType() {
		return this._downType;
	}
	
	@Override
	public String toString() {
		return "_downString:" + this._downString + " _downUrl:"
				+ this._downUrl + " _downType:" + this._downType;
	}

}
