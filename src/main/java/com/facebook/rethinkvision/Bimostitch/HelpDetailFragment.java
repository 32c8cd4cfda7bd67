/*
 * Shows one help page as HTML in a single TextView. The page is chosen by an integer: 0 is general
 * help and 1 is tips. The integer comes from the fragment arguments when the view is created, or
 * later from setDetailsPage. Images embedded in the HTML are resolved through getDrawable.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class HelpDetailFragment extends Fragment implements Html.ImageGetter {
  public static final String TAG = "com.facebook.rethinkvision.Bimostitch.HelpDetailFragment";

  public static final String SHOW_HELP_DETAILS = "SHOW_HELP_DETAILS";

  private TextView textView;

  public HelpDetailFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the fragment layout
    View v = inflater.inflate(R.layout.text_detail_layout, container, false);
    textView = v.findViewById(R.id.text_label);

    Bundle extras = getArguments();
    if (extras != null) {
      // Bundle.getInt returns 0 when the key is missing, so arguments without SHOW_HELP_DETAILS
      // also show general help.
      setDetailsPage(extras.getInt(SHOW_HELP_DETAILS));
    } else {
      // set to default display
      setDetailsPage(0);
    }
    return v;
  }

  /**
   * textView is set in onCreateView, so this must not be called before the view exists. Positions
   * other than 0 and 1 leave the current text unchanged.
   */
  public void setDetailsPage(int position) {
    switch (position) {
      case 0: // general help
        setHelpText(R.string.general_help);
        break;
      case 1: // tips
        setHelpText(R.string.tips_help);
        break;
      default:
        break;
    }
  }

  public void setHelpText(int id) {
    // render the text as html, resolving embedded images through getDrawable
    textView.setText(Html.fromHtml(getString(id), this, null));
  }

  // Allows Html.fromHtml to find an image
  @SuppressWarnings("deprecation")
  @Override
  public Drawable getDrawable(String source) {
    Drawable d = null;
    // Only this one image name is resolved. Any other source returns null.
    if (source.equals("ic_content_merge.png")) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
        d = getResources().getDrawable(R.drawable.ic_content_merge);
      } else {
        d = getResources().getDrawable(R.drawable.ic_content_merge, null);
      }
      // Html needs explicit bounds to draw the drawable, and the drawable's intrinsic size is used
      // here.
      d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }
    return d;
  }
}
