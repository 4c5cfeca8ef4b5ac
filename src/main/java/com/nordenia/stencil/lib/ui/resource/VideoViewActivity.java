/*
 * Hosts a VideoViewFragment in a fixed layout and passes it the launching intent's extras
 * unchanged as its arguments, so the fragment reads whatever the caller put into the intent.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class VideoViewActivity extends BaseFragmentActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_view);
    
    Fragment fragment = new VideoViewFragment();
    fragment.setArguments(getIntent().getExtras());
    
    replaceFragment(fragment);
  }

}
