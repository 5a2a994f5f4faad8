/*
 * Lists the drawable ids from which PlayerActivity picks its random background image.
 */
package com.zalrovex.dubstepgutter;

public class wallpapers {
    public int[] images;
    public wallpapers()
    {
        images = new int[]{R.drawable.dub1, R.drawable.dub2, R.drawable.dub3, R.drawable.dub4};
    }
}
