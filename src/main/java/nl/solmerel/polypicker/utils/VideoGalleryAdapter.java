/*
 * Draws each video record as a thumbnail cell. Glide loads the image from the record's file path,
 * and a selection drawable is laid over the cell when the record's isSeleted flag is set. getView
 * reuses recycled cells through a ViewHolder kept in the view's tag.
 */
package nl.solmerel.polypicker.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melrarel.applock.R;
import com.melrarel.photo_vault.FileInfo;

import java.io.File;
import java.util.ArrayList;

public class VideoGalleryAdapter extends ArrayAdapter<FileInfo>{
    ArrayList<FileInfo> galleries;
    Context context;
    int layoutItem;

    public VideoGalleryAdapter(Context context, int textViewResourceId, ArrayList<FileInfo> objects) {
        super(context, textViewResourceId, objects);
        galleries= objects;
        this.context = context;
        this.layoutItem = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        Drawable selected = null;
        try{
            ViewHolder vh;

            // A new cell is inflated only when no recycled view is supplied; otherwise the holder
            // comes from the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutItem, parent,false);
                vh = new ViewHolder();
                vh.imgBmp = (ImageView) convertView.findViewById(R.id.thumbnail_image);
                convertView.setTag(vh);
            }else{
                vh = (ViewHolder) convertView.getTag();
            }

            FileInfo gallery = getItem(position);
            try {
                // If the image fails to load, the cell keeps whatever image it already had.
                Glide.with(context).load(new File(gallery.getFilePath())).into(vh.imgBmp);
            }
            catch (Exception e)
            {
            }

            // For unselected records the drawable stays null, which clears a highlight left on a
            // recycled cell.
            if(gallery.isSeleted){
                selected = context.getResources().getDrawable(R.drawable.gallery_photo_selected);
            }
            ((FrameLayout)convertView).setForeground(selected);
        }catch (Exception e){

        }

        // The video marker is made visible on every cell, outside the try block.
        convertView.findViewById(R.id.thumbnail_video).setVisibility(View.VISIBLE);

        return convertView;
    }

    public void refresh(){
        // Sends both an invalidation and a change notification to the attached grid.
        notifyDataSetInvalidated();
        notifyDataSetChanged();
    }

    private static class ViewHolder{
        ImageView imgBmp;
    }
}
