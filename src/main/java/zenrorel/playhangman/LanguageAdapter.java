package zenrorel.playhangman;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 
 * Custom adapter for language selection list.
 * The image and text for a language are displayed on the same row.
 *
 */
public class LanguageAdapter extends ArrayAdapter<String> {

	private final int rowHeight;
	private final Activity activity;
	private ArrayList<String> labels;
	private ArrayList<Bitmap> bitmaps;
	
	LanguageAdapter(Activity context, int itemHeight) {		
		super(context, R.layout.languages_row);

		activity = context;		
		labels = new ArrayList<String>();
		bitmaps = new ArrayList<Bitmap>();	
		
		rowHeight = itemHeight;		
	}

	/**
	 * Scales the image to rowHeight and keeps the aspect ratio. For example, 120x80 with a row
	 * height of 40 gives 60x40. Labels and bitmaps share one index and must stay in step.
	 */
	void addLanguage(String label, Bitmap image) {			
		// scale image to the row height, once when the language is added
		
		int width = image.getWidth() * rowHeight / image.getHeight();
		Bitmap scaled = Bitmap.createScaledBitmap(image, width, rowHeight, false);
			
		labels.add(label);		
		bitmaps.add(scaled);			
		super.add(label); // the adapter itself keeps the text only, not the image
	}
    	    
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// The font size is 80% of the row height. For example, a row height of 50 gives 40.
		double fontSize = rowHeight * 0.8; // label size based on row height
		// Every call inflates a new row and ignores the recycled view.
		View rowView = activity.getLayoutInflater().inflate(R.layout.languages_row, null, true);
		BigTextView txtTitle = rowView.findViewById(R.id.rowlanguage);
		
		txtTitle.setTextSize((int) fontSize);			
		txtTitle.setMinimumHeight(rowHeight);
		
	    ImageView imageView = rowView.findViewById(R.id.rowlanguageimage);
	    			
	    txtTitle.setText("   "+ labels.get(position));	    	    	    
	    imageView.setMinimumHeight(rowHeight);
	    imageView.setMaxHeight(rowHeight);  
	    
	    // The text box leaves out one row height of width, which is room for the image at about
	    // square scale.
	    txtTitle.setBoxSize(parent.getWidth() - rowHeight, rowHeight);
	    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    imageView.setImageBitmap(bitmaps.get(position));		
	    
	    rowView.setMinimumHeight(rowHeight);	    
	    return rowView;
	}
}
