/*
 * Lazily creates a single static instance that carries the HTTP transport and a post link between
 * screens; PicasaAuthAndAlbumsActivity stores the transport here, and PicasaAlbumPhotosActivity
 * reads it back.
 */
package com.taldetor.android.picasa;

import com.google.api.client.http.HttpTransport;

public class PicasaContext {
	
	private static PicasaContext context;
	
	private HttpTransport transport;
	private String postLink = null;
	
	public PicasaContext() {}
	
	public static PicasaContext getContext(){
		if (context == null) {
			context = new PicasaContext();
		}
		return context;
	}

	public HttpTransport getTransport() {
		return transport;
	}

	public void setTransport(HttpTransport transport) {
		this.transport = transport;
	}

	public String getPostLink() {
		return postLink;
	}

	public void setPostLink(String postLink) {
		this.postLink = postLink;
	}

}
