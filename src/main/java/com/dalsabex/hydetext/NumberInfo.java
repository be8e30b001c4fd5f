package com.dalsabex.hydetext;

/**
 * Latest-message summary per sender, built by GetNumberInfos.
 */
class NumberInfo {
	
	public String toNumber; // to : to_number
	public String fromNumber; // from : from_number
	public String lastMessage; // text : message
	public double lastMsgTime; // time
	public double viewed; // read

}
