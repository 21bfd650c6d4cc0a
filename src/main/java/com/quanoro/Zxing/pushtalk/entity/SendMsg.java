/*
 * Holds one chat message as plain string fields, covering sender and receiver device type and
 * token, message type, content, time and operation type, for Gson JSON mapping and Java
 * serialization.
 */
package com.quanoro.Zxing.pushtalk.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SendMsg implements Serializable{
		/**
		 * Unlike the other fields, data is package-private, so classes in this package can read it
		 * directly.
		 */
		@Expose
		String data;
		
		@Expose
		private String msgFromDevicetype;
		
		@Expose
		private String msgToDevicetype;
		
		@Expose
		private String msgFromToken;
		
		@Expose
		private String msgToToken;
		
		@Expose
		private String msgType;
		
		@Expose
		private String msgContent;
		
		@Expose
		private String msgTime;
		
		@Expose
		private String optType;
		
		@Expose
		private String mess;


		/**
		 * All ten parameters are Strings, stored in declared order without checks, so swapped
		 * arguments still compile and nulls are kept.
		 */
		public SendMsg(String data,String msgFromDevicetype,String msgToDevicetype,String msgFromToken,String msgToToken,String msgType,String msgContent,String msgTime,String optType,String mess) {
			this.data=data;
			this.msgFromDevicetype=msgFromDevicetype;
			this.msgToDevicetype=msgToDevicetype;
			this.msgFromToken=msgFromToken;
			this.msgToToken=msgToToken;
			this.msgType=msgType;
			this.msgContent=msgContent;
			this.msgTime=msgTime;
			this.optType=optType;
			this.mess=mess;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getMsgFromDevicetype() {
			return msgFromDevicetype;
		}

		public void setMsgFromDevicetype(String msgFromDevicetype) {
			this.msgFromDevicetype = msgFromDevicetype;
		}

		public String getMsgToDevicetype() {
			return msgToDevicetype;
		}

		public void setMsgToDevicetype(String msgToDevicetype) {
			this.msgToDevicetype = msgToDevicetype;
		}

		public String getMsgFromToken() {
			return msgFromToken;
		}

		public void setMsgFromToken(String msgFromToken) {
			this.msgFromToken = msgFromToken;
		}

		public String getMsgToToken() {
			return msgToToken;
		}

		public void setMsgToToken(String msgToToken) {
			this.msgToToken = msgToToken;
		}

		public String getMsgType() {
			return msgType;
		}

		public void setMsgType(String msgType) {
			this.msgType = msgType;
		}

		public String getMsgContent() {
			return msgContent;
		}

		public void setMsgContent(String msgContent) {
			this.msgContent = msgContent;
		}

		public String getMsgTime() {
			return msgTime;
		}

		public void setMsgTime(String msgTime) {
			this.msgTime = msgTime;
		}

		public String getOptType() {
			return optType;
		}

		public void setOptType(String optType) {
			this.optType = optType;
		}

		public String getMess() {
			return mess;
		}

		public void setMess(String mess) {
			this.mess = mess;
		}

		/**
		 * Joins eight fields with commas and leaves out data and mess; a null prints as null, e.g.
		 * only the two device types set as phone and pad gives
		 * phone,pad,null,null,null,null,null,null.
		 */
		@Override
		public String toString() {
			return msgFromDevicetype + "," + msgToDevicetype
					+ "," + msgFromToken + "," + msgToToken + "," + msgType + "," + msgContent + "," + msgTime
					+ "," + optType;
		}
}
