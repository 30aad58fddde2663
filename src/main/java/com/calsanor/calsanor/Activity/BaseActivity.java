/*
 * Base for the app's screens, giving them a share menu and the share actions it triggers.
 * showShareWindow builds a ToolMenu on first use, then shows it. The menu holds either a link item
 * alone (when linkOnly is set) or image and link items. Taps come back through onShareItemClick,
 * which runs shareImage or shareText and then dismisses the menu. Subclasses supply the image by
 * overriding getShareBitmap. The default returns null, so shareImage returns without sharing.
 */
package com.calsanor.calsanor.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.ShareUtils;

import geometry.ToolMenu;
import share.ShareListener;

public class BaseActivity extends AppCompatActivity implements ShareListener {
    /**
     * Read only when the menu is first built, so changing it after the first showShareWindow has
     * no effect on the cached menu.
     */
    public boolean linkOnly = false;
    public ToolMenu shareMenu = null;
    public int shareIndex = 0;

    @Override
    public void onShareItemClick(int id) {
        if (id == R.mipmap.icon_image) {
            shareImage();
        } else if (id == R.mipmap.icon_link) {
            shareText();
        }
        // Dismissed after either choice, so shareMenu must already be built by showShareWindow
        // before this listener can run.
        shareMenu.dismiss();
    }

    @Override
    public void onShareResult(String platformName) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showShareWindow(View v) {
        // The menu is built once and kept, so later calls only show it again.
        if (shareMenu == null) {
            ToolMenu menu = new ToolMenu(this);
            shareMenu = menu;
            int i = 0;
            String[] titles = null;
            int[] icons = null;
            if (linkOnly) {
                icons = new int[1];
                icons[0] = R.mipmap.icon_link;
                titles = new String[1];
                titles[0] = getString(R.string.Link);
            } else {
                icons = new int[2];
                icons[0] = R.mipmap.icon_image;
                icons[1] = R.mipmap.icon_link;
                titles = new String[2];
                titles[0] = getString(R.string.Image);
                titles[1] = getString(R.string.Link);
            }
            menu.setItems(icons, titles, i);
            shareMenu.show(v);
        }
        shareMenu.show(v);
    }

    /**
     * With no override there is no image, and the image item shares nothing.
     */
    public Bitmap getShareBitmap() {
        return null;
    }

    public final void shareImage() {
        Bitmap bitmap = getShareBitmap();
        if (bitmap == null) {
            return;
        }
        ShareUtils.shareBitmap(this, null, null, bitmap);
    }

    public void shareText() {
        ShareUtils.shareText(this, getString(R.string.app_name) + " - " + getString(R.string.app_share) + "\nhttps://app-site.example/");
    }
}
