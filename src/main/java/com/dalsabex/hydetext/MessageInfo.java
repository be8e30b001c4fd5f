package com.dalsabex.hydetext;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One MESSAGE row as read by GetMessageInfos. That method never fills image.
 */
class MessageInfo {
	public String id; // _id
	public String toNumber; // to : to_number
	public String fromNumber; // from : from_number
	public String message; // text : message
	public double time; // time
	public boolean bEven; // direction
	public boolean bRead; // read
	public int status;
	public ArrayList<Attachment> attachments;
	
	public ArrayList<Bitmap> image;
}
