// Stand-in for the WeChat SDK: a shared message with its title, text, thumbnail and media object.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
	public String title;
	public String description;
	public IMediaObject mediaObject;
	public Bitmap thumbImage;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap thumb) {
		thumbImage = thumb;
	}

	/** The content of a message: a web page or an image. */
	public interface IMediaObject {
	}
}
