/*
 * Displays one photo in a swipeable set: its file name, resolution, position counter, file size
 * and a zoomable image. A share button sends the file to other apps. newInstance stores the path,
 * resolution, position and total in the arguments, and onCreate copies them into fields before
 * onCreateView builds the views. The image is decoded by Glide into a Bitmap and placed into a
 * TouchImageView.
 */
package es.com.brarivex.photolapse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import es.com.brarivex.photolapse.clases.TouchImageView;

import java.io.File;

public class PhotoFragment extends Fragment {

    /**
     * Copied from the arguments in onCreate and used when the view is built.
     */
    String photoPath, resolution;
    int position, total;

    /**
     * Factory that packs the values into a Bundle, so the fragment can be recreated from its
     * arguments.
     */
    public static PhotoFragment newInstance(String photoPath, int position,
                                            String resolution, int total) {

        PhotoFragment f = new PhotoFragment();

        Bundle args = new Bundle();
        args.putString("path", photoPath);
        args.putString("resolucion", resolution);
        args.putInt("pos", position);
        args.putInt("tot", total);

        f.setArguments(args);
        // The instance is kept across configuration changes instead of being rebuilt.
        f.setRetainInstance(true);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the path and resolution become empty strings and the position and
        // total become 1.
        photoPath = getArguments()!= null ? getArguments().getString("path"):"";
        position = getArguments()!= null ? getArguments().getInt("pos"):1;
        resolution = getArguments()!= null ? getArguments().getString("resolucion"):"";
        total = getArguments()!= null ? getArguments().getInt("tot"):1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_vp_fotos, container, false);
        // The file name is the last part after "/". Example: "a/b/img_001.jpg" gives
        // "img_001.jpg"; a path without a slash is shown whole.
        String[] named = photoPath.split("/");
        // Further down, the size uses File.length(), which gives 0 for a missing file, so the
        // label then shows zero bytes. The counter reads "(position/total)", e.g. "(3/10)".
        String name = named[named.length-1];
        ((TextView)rootView.findViewById(R.id.tv_tit_foto)).setText(name);
        ((TextView)rootView.findViewById(R.id.tv_res2)).setText(resolution);
        ((TextView)rootView.findViewById(R.id.tv_contador)).setText("("+position+"/"+total+")");
        ((TextView)rootView.findViewById(R.id.tv_size2))
                .setText(String.valueOf(Formatter.formatFileSize(getActivity(), new File(photoPath).length())));

        final TouchImageView iv= rootView.findViewById(R.id.iv_foto_fr);

        rootView.findViewById(R.id.ib_share_foto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // Shares a raw file: URI built from the path, typed as JPEG, with read permission
                // granted to the receiving app.
                Uri uri = Uri.parse("file://" + photoPath);
                sendIntent.setType("image/jpeg");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.photo_create) +
                        " - https://play.google.com/store/apps/details?id=es.com.brarivex.photolapse");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_photo)));
            }
        });

        // Zoom is capped at six times.
        iv.setMaxZoom(6f);
        // Glide decodes the file off the main thread; the callback sets the bitmap directly on the
        // zoomable view.
        Glide.with(getActivity()).asBitmap().load(photoPath).into(
                new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> animation) {
                        iv.setImageBitmap(bitmap);
                    }
        });

        return rootView;
    }

}
