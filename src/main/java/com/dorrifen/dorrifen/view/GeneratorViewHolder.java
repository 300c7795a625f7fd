/*
 * Holds the image and text views of one list row, and turns a tap anywhere on the row into an
 * event on the default EventBus.
 */
package com.dorrifen.dorrifen.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrifen.dorrifen.event.GeneratorSelectedEvent;

import de.greenrobot.event.EventBus;

public class GeneratorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView imageView;
    public TextView text;

    public GeneratorViewHolder(View itemView, TextView textView, ImageView imageView) {
        super(itemView);
        text = textView;
        this.imageView = imageView;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // getPosition gives the row's position when it is clicked, so subscribers learn which row
        // was tapped.
        EventBus.getDefault().post(new GeneratorSelectedEvent(getPosition()));
    }
}
