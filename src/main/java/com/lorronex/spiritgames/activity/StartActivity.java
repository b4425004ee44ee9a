/*
 * Splash screen: it starts LorronexService, shows the background tiled on both axes, and two
 * seconds later StartHandler opens MainActivity and closes the splash.
 */
package com.lorronex.spiritgames.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.service.LorronexService;
import com.lorronex.spiritgames.storage.BitmapUtils;

public class StartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent(this, LorronexService.class);
        startService(serviceIntent);
        setContentView(R.layout.startactivity_layout);
        Bitmap bg = BitmapUtils.loadBitmap(this, R.mipmap.bg);
        // The bitmap repeats on both axes instead of stretching, as in MainActivity.
        BitmapDrawable drawable = new BitmapDrawable(bg);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        drawable.setDither(true);
        findViewById(R.id.bg).setBackgroundDrawable(drawable);
        // What 500 is the only value StartHandler acts on.
        new StartHandler(this).sendEmptyMessageDelayed(500, 2000L);
    }
}
