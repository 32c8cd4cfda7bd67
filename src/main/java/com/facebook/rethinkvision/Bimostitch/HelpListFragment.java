/*
 * A list fragment showing the help page titles. Item clicks are forwarded to the host activity's
 * OnItemClickListener. The listener is captured in onAttach, wired to the ListView in
 * onActivityCreated, and dropped in onDetach. A title's index in the list is the position the host
 * receives, so the order must stay in step with the page numbers used elsewhere (0 general help, 1
 * tips).
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

public class HelpListFragment extends ListFragment {

  public static final String TAG = "com.facebook.rethinkvision.Bimostitch.HelpListFragment";
  private AdapterView.OnItemClickListener mCallBack;

  public HelpListFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.list_view, container, false);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host context itself must implement the listener; otherwise attaching fails with a
      // ClassCastException that names the host.
      mCallBack = (AdapterView.OnItemClickListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement OnItemClickListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallBack = null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ListView view = getListView();
    // Then use the array adapter to adapt the elements to TextViews
    SimpleArrayAdapter adapter = new SimpleArrayAdapter(getActivity(), new String[]{
        getString(R.string.general_help_title),
        getString(R.string.tips_help_title)
    });
    view.setAdapter(adapter);

    // This runs after onAttach, so mCallBack is already set by this point.
    view.setOnItemClickListener(mCallBack);
  }

  /**
   * An adapter that inflates text_list_item rows and caches each row's TextView in the view tag.
   */
  public class SimpleArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    private final LayoutInflater inflater;

    public SimpleArrayAdapter(Context context, String[] values) {
      super(context, R.layout.text_list_item, values);
      this.context = context;
      this.values = values;

      inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView textView = null;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.text_list_item, parent, false);
        textView = convertView.findViewById(R.id.text_label);
        // The tag lets a recycled row skip findViewById on the next getView call.
        convertView.setTag(textView);
      } else
        textView = (TextView) convertView.getTag();

      // The title is read from the array passed to the constructor, indexed by row position.
      String s = values[position];
      textView.setText(s);
      return convertView;
    }
  }
}
