/*
 * Hosts the three-page favourites pager under three header views that act as tabs. A header click
 * moves the pager, and each page change resizes the headers so the selected one is taller.
 * lastSelect records which header to shrink next. The current page is saved across recreation and
 * restored in onCreate, with the week page as default.
 */
package ir.pellafen.del.fav_list;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import ir.pellafen.del.MainActivity;
import ir.pellafen.del.R;

public class FavsActivity extends MainActivity implements View.OnClickListener{

    ViewPager fragPager;
    FavFragAdapter fragAdapter;
    /**
     * Set in onCreate to the most recently created instance.
     */
    public static FavsActivity oInstance;
    public static final String PAGER_POS = "pager_pos";
    View topAll,topWeek,topMonth;

    /**
     * Header currently drawn tall; starts at the week page, the default page in onCreate.
     */
    int lastSelect=FavFragAdapter.WEEK_TIME;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate so a recreated activity reopens on the same page.
        outState.putInt(PAGER_POS,fragPager.getCurrentItem());

    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        oInstance = this;

        setContentView(R.layout.favs_activity);


        // permitAll turns off every thread-policy check on versions above Froyo; any exception
        // here is ignored and setup continues.
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);

            }
        } catch (Exception e) {

        }

        topAll=findViewById(R.id.topAll);
        topWeek=findViewById(R.id.topWeek);
        topMonth=findViewById(R.id.topMonth);

        topAll.setOnClickListener(this);
        topWeek.setOnClickListener(this);
        topMonth.setOnClickListener(this);

        fragAdapter=new FavFragAdapter(getSupportFragmentManager());

        fragPager=(ViewPager)findViewById(R.id.pager);

        fragPager.setAdapter(fragAdapter);

        // With three pages and a limit of 3, every page is created up front and kept while
        // swiping, so each fragment's load in onCreateView starts at launch.
        fragPager.setOffscreenPageLimit(3);

        int current= FavFragAdapter.WEEK_TIME;
        // Only selection is handled; each page change resizes the header tabs.
        fragPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                prepareActivePage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A saved position overrides the week default.
        if(savedInstanceState!=null){
            current=savedInstanceState.getInt(PAGER_POS);
        }
        fragPager.setCurrentItem(current);

        // Sizes the headers for the starting page directly instead of waiting for a page-selected
        // callback from setCurrentItem.
        prepareActivePage(current);

        setActionEvents();
    }

    @Override
    public void onClick(View v) {
        // Smooth-scrolls the pager; the resulting page change resizes the headers through the
        // listener.
        switch (v.getId()){
            case R.id.topAll : fragPager.setCurrentItem(FavFragAdapter.ALL_TIME, true);break;
            case R.id.topMonth : fragPager.setCurrentItem(FavFragAdapter.MONTH_TIME, true);break;
            case R.id.topWeek : fragPager.setCurrentItem(FavFragAdapter.WEEK_TIME, true);break;
        }
    }


    public void prepareActivePage(int currentPage){
        selectTab(currentPage);
    }



    /**
     * Shrinks the header recorded in lastSelect, grows the one for pos, then records pos so the
     * next call knows which header to shrink.
     */
    public void selectTab(int pos){

        // Heights are given in dp. At density 2.0 the selected header gets 100 px and the others
        // 80 px.
        float density = getResources().getDisplayMetrics().density;
        int biggerHeight=(int) (50*density);
        int smallHeight= (int) (40*density);

        switch (lastSelect){
            case FavFragAdapter.MONTH_TIME : setHeightOfView(topMonth, smallHeight);break;
            case FavFragAdapter.ALL_TIME : setHeightOfView(topAll, smallHeight);break;
            case FavFragAdapter.WEEK_TIME : setHeightOfView(topWeek, smallHeight);break;
        }
        switch (pos){
            case FavFragAdapter.MONTH_TIME : setHeightOfView(topMonth, biggerHeight); break;
            case FavFragAdapter.ALL_TIME : setHeightOfView(topAll, biggerHeight); break;
            case FavFragAdapter.WEEK_TIME : setHeightOfView(topWeek, biggerHeight); break;
        }

        lastSelect=pos;

    }

    /**
     * Animates the layout height over 500 ms. From 80 to
     * 100 px the difference is -20, so halfway the height is 80 - (-10) = 90. Nothing runs when
     * the height already matches. The start height is read at call time, so an interrupted
     * animation resumes from where it stopped.
     */
    private void setHeightOfView(final View view,final int desiredHeight){

        // The cast holds only while the header's layout params are LinearLayout params; any other
        // kind throws ClassCastException.
        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)view.getLayoutParams();

        if(mlp.height!=desiredHeight) {

            final  int height=mlp.height;
            final int heightDif=height-desiredHeight;

            // Each frame writes the height straight into the layout params, so the height stays
            // after the animation ends; at interpolatedTime 1 it equals desiredHeight.
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    params.height = height-(int)(heightDif*interpolatedTime);
                    view.setLayoutParams(params);
                }
            };

            animation.setDuration(500);

            view.startAnimation(animation);
        }

    }
}
