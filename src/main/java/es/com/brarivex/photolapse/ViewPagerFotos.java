/*
 * Shows a list of photo paths as swipeable pages, opening at the index given by the intent. All
 * pages are created before the pager gets its adapter. Each page is told its 1-based number, the
 * total count, and a resolution read from the first photo only.
 */
package es.com.brarivex.photolapse;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerFotos extends FragmentActivity {

    private ViewPager viewPager;
    private FotoPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager_fotos);

        viewPager = findViewById(R.id.vp_fotos);

        Intent i = getIntent();
        // Expected to hold at least one path, since the first entry is read right away.
        ArrayList<String> fotos = i.getStringArrayListExtra("listFotos");

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Only the image's width and height are read, with no pixels decoded. For a 1920×1080
        // photo, for example, the string is "1920x1080px".
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fotos.get(0), bitmapOptions);
        String resolucion = bitmapOptions.outWidth + "x" + bitmapOptions.outHeight + "px";

        int posicion = i.getIntExtra("pos", 0);

        pagerAdapter = new FotoPagerAdapter(getSupportFragmentManager());
        int numFoto = 1;
        // Numbering starts at 1, so a list of 3 photos gives pages 1/3, 2/3 and 3/3.
        for (String foto: fotos) {
            pagerAdapter.addFragment(PhotoFragment.newInstance(foto, numFoto, resolucion, fotos.size()));
            numFoto++;
        }

        viewPager.setAdapter(pagerAdapter);
        // "pos" is a 0-based page index and defaults to the first page.
        viewPager.setCurrentItem(posicion);

    }

    /**
     * Returns the fragments from a list filled by addFragment. The page count is the list's size,
     * so fragments have to be added before the adapter is attached.
     */
    private class FotoPagerAdapter extends FragmentPagerAdapter{

        List<Fragment> fragments = new ArrayList<>();

        public FotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        public void addFragment(Fragment fragment){
            fragments.add(fragment);
        }
    }

}
