package com.cynenix.campioniomaggio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public class ThumbImg extends AsyncTask<Object, String, Drawable> {
		
	private Context context;
	private ImageView img;
	
	public ThumbImg(Context context, ImageView img){
		this.context = context;
		this.img = img;
	}
	
	@Override
	protected Drawable  doInBackground(Object... params) {
		return LoadImage(params[0].toString());
	}

	/**
	 * The thumbnail is set when it arrives. A null drawable, for example when the image is missing,
	 * leaves the image view empty.
	 */
	@Override
	protected void onPostExecute(Drawable d) {
		img.setImageDrawable(d);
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
