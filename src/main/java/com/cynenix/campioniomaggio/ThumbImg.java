package com.cynenix.campioniomaggio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public class ThumbImg extends AsyncTask<Object, String, Drawable> {
		
	private Context context;
	
	public ThumbImg(Context context){
		this.context = context;
	}
	
	@Override
	protected Drawable  doInBackground(Object... params) {
		return LoadImage(params[0].toString());
	}
	
	private Drawable LoadImage(String url)
             {
			Drawable d = null;
			try {
				URL thumb = new URL(url);
				InputStream in = thumb.openStream();
				d = Drawable.createFromStream(in, "src");
				in.close();
			} catch (FileNotFoundException e){
		    /* Immagine non trovata, ignoro l'errore */
			} catch (Exception e){
				// If reporting itself throws, one more report is tried for that second error.
				try{
					new CustomExceptionHandler(context).SendMessage(e);
				} catch (Exception ex){
					new CustomExceptionHandler(context).SendMessage(ex);
				}
			} 
			return d;
             }
}
