/*
 * Edits one preview's stitching settings, received as a serializable intent extra, and returns the
 * edited object as an extra when Apply is pressed. Each row holds a title, an optional subtitle
 * and a checkbox. Toggle rows flip a boolean field and its checkbox. The blending and projection
 * rows open a RadioButtonDialog whose choice comes back through onDialogButtonClicked with request
 * code 0 or 1. Auto-color can change only while auto-exposure is on. Cancel finishes without a
 * result intent, so the caller keeps its previous settings.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class QuickSettingsActivity extends AppCompatActivity implements View.OnClickListener, OnDialogClickListener {

    private View blending_element;
    private View projection_element;
    private View auto_straighten_element;
    private View auto_crop_element;
    private View auto_exposure_element;
    private View auto_color_element = null;
    private View anti_aliasing_element;

    private Button applyButton;
    private Button cancelButton;

    /**
     * The settings object that every toggle and dialog choice writes to; it is sent back whole on
     * Apply.
     */
    BimostitchSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_settings_layout);
        settings = (BimostitchSettings) getIntent().getSerializableExtra(BimostitchSettings.SETTINGS);

        // Rendering header
        View view = findViewById(R.id.rendering_header);
        // setTitle also makes this activity the row's click listener, so the header gets one as
        // well; its clicks match no branch in onClick.
        setTitle(view, getString(R.string.rendering_options));

        // Blending setting
        blending_element = findViewById(R.id.element_blending);
        setTitle(blending_element, getString(R.string.blending_settings));

        // Projection setting
        projection_element = findViewById(R.id.element_projection);
        setTitle(projection_element, getString(R.string.projection_settings));

        anti_aliasing_element = findViewById(R.id.element_anti_aliasing);
        setTitle(anti_aliasing_element, getString(R.string.anti_aliasing));
        setSubTitle(anti_aliasing_element, getString(R.string.anti_aliasing_summary));


        // Auto-straighten setting
        auto_straighten_element = findViewById(R.id.element_auto_straighten);
        setTitle(auto_straighten_element, getString(R.string.orientation_settings));
        setSubTitle(auto_straighten_element, getString(R.string.autostraighten_summary));

        // Auto-crop setting
        auto_crop_element = findViewById(R.id.element_auto_crop);
        setTitle(auto_crop_element, getString(R.string.cropping_settings));
        setSubTitle(auto_crop_element, getString(R.string.cropping_summary));

        // Auto-exposure balancing settings
        auto_exposure_element = findViewById(R.id.element_auto_exposure_balancing);
        setTitle(auto_exposure_element, getString(R.string.auto_exposure_settings));
        setSubTitle(auto_exposure_element, getString(R.string.auto_exposure_summary));

        // Auto-color balancing settings
        auto_color_element = findViewById(R.id.element_auto_color_balancing);
        setTitle(auto_color_element, getString(R.string.auto_color_settings));
        setSubTitle(auto_color_element, getString(R.string.auto_color_summary));

        // initialize the buttons
        applyButton = findViewById(R.id.apply);
        cancelButton = findViewById(R.id.cancel);
        applyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Checkboxes and subtitles are filled from the received settings only after every row view
        // has been looked up.
        initialize(settings);

    }

    @Override
    public void onClick(View v) {

        // This first chain handles the setting rows. The second chain below then checks
        // auto-color, Apply and Cancel for the same click.
        if (v == blending_element)
            showBlendingDialog();
        else if (v == projection_element)
            showProjectionDialog();
        else if (v == anti_aliasing_element) {
            settings.anti_aliasing = !settings.anti_aliasing;
            setCheckBox(v, settings.anti_aliasing);
        }
        else if (v == auto_straighten_element) {
            settings.auto_straighten_ = !settings.auto_straighten_;
            setCheckBox(v, settings.auto_straighten_);
        }
        else if (v == auto_crop_element) {
            settings.auto_crop = !settings.auto_crop;
            setCheckBox(v, settings.auto_crop);

        }
        else if (v == auto_exposure_element) {
            // Turning auto-exposure off disables the auto-color row, so auto-color can be toggled
            // only while auto-exposure is on.
            settings.auto_exposure = !settings.auto_exposure;
            setCheckBox(v, settings.auto_exposure);
            if (auto_color_element != null) {
                auto_color_element.setEnabled(settings.auto_exposure);
            }
        }

        // The isEnabled check keeps auto-color from toggling while its row is disabled.
        if ((auto_color_element != null && v.isEnabled()) && v == auto_color_element) {
            settings.auto_color = !settings.auto_color;
            setCheckBox(v, settings.auto_color);
        }
        else if (v == applyButton) {
            // The edited settings go back in the result intent; PreviewActivity acts on any
            // non-null result intent.
            Intent intent = new Intent();
            intent.putExtra(BimostitchSettings.SETTINGS, settings);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        else if (v == cancelButton) {
            finish();
        }
    }

    public void setTitle(View v, String title) {
        TextView textView = v.findViewById(R.id.title);

        textView.setText(title);

        // Registering the click listener here routes clicks on every titled row to onClick.
        v.setOnClickListener(this);
    }

    public void setSubTitle(View v, String title) {
        TextView textView = v.findViewById(R.id.subtitle);

        textView.setText(title);
    }

    /**
     * Finds the row by its layout id, then the checkbox inside that row.
     */
    public void setCheckBox(int id, boolean val) {
        View rootView = findViewById(id);
        CheckBox checkBox = rootView.findViewById(R.id.checkBox);
        checkBox.setChecked(val);
    }

    public void setCheckBox(View v, boolean val) {
        CheckBox checkBox = v.findViewById(R.id.checkBox);
        checkBox.setChecked(val);
    }

    /**
     * Fills subtitles and checkboxes from the given settings. The auto-color row starts enabled
     * only if auto-exposure is on.
     */
    public void initialize(BimostitchSettings settings) {
        updateBlendingSettings(settings.linear_blending_);
        updateProjectionSettings(settings.projection_surface);
        setCheckBox(R.id.element_anti_aliasing, settings.anti_aliasing);
        setCheckBox(R.id.element_auto_straighten, settings.auto_straighten_);
        setCheckBox(R.id.element_auto_crop, settings.auto_crop);
        setCheckBox(R.id.element_auto_exposure_balancing, settings.auto_exposure);
        setCheckBox(R.id.element_auto_color_balancing, settings.auto_color);

        if (auto_color_element != null) {
            auto_color_element.setEnabled(settings.auto_exposure);
        }
    }

    public void showBlendingDialog() {
        DialogFragment radioButtonDialog = new RadioButtonDialog();

        Bundle bundle = new Bundle();
        // Request code 0 marks a blending choice. Item positions are the stored values: linear 0,
        // advanced 1, Voronoi 2, none 3.
        bundle.putInt(RadioButtonDialog.REQUEST_CODE, 0);
        CharSequence items[] = new CharSequence[] {
                getString(R.string.linear_blending_summary),
                getString(R.string.advanced_blending_summary),
                getString(R.string.voronoi_blending_summary),
                getString(R.string.no_blending_summary)
        };

        bundle.putCharSequenceArray(RadioButtonDialog.ITEMS, items
        );
        bundle.putString(RadioButtonDialog.TITLE, getString(R.string.blending_settings));
        // The current value preselects its radio item.
        bundle.putInt(RadioButtonDialog.SELECTED_ITEM, settings.linear_blending_);

        radioButtonDialog.setArguments(bundle);
        radioButtonDialog.show(getSupportFragmentManager(), RadioButtonDialog.TAG);
    }

    public void showProjectionDialog() {
        DialogFragment radioButtonDialog = new RadioButtonDialog();

        Bundle bundle = new Bundle();
        // Request code 1 marks a projection choice, with positions spherical 0, cylindrical 1,
        // planar 2, auto-detect 3.
        bundle.putInt(RadioButtonDialog.REQUEST_CODE, 1);
        CharSequence items[] = new CharSequence[] {
                getString(R.string.spherical_proj_summary),
                getString(R.string.cylindrical_proj_summary),
                getString(R.string.planar_proj_summary),
                getString(R.string.auto_detect_proj_summary)
        };

        bundle.putCharSequenceArray(RadioButtonDialog.ITEMS, items
        );
        bundle.putString(RadioButtonDialog.TITLE, getString(R.string.projection_settings));
        bundle.putInt(RadioButtonDialog.SELECTED_ITEM, settings.projection_surface);

        radioButtonDialog.setArguments(bundle);
        radioButtonDialog.show(getSupportFragmentManager(), RadioButtonDialog.TAG);
    }

    /**
     * On Dialog Listener
     */
    @Override
    public void onDialogButtonClicked(DialogFragment fragment, int requestCode, int result) {
        // The dialog's Cancel reports request code -1, which matches no case and leaves the
        // settings unchanged.
        switch (requestCode) {
            case 0: {
                settings.linear_blending_ = result;
                updateBlendingSettings(result);
                break;
            }
            case 1: {
                settings.projection_surface = result;
                updateProjectionSettings(result);
                break;
            }
        }
    }

    /**
     * Maps a blending value to its summary subtitle; for example, 2 shows the Voronoi summary. A
     * value outside 0 to 3 leaves the subtitle as it was.
     */
    public void updateBlendingSettings(int id) {

        if (id == 0) {
            setSubTitle(blending_element, getString(R.string.linear_blending_summary));
        }
        else if (id == 1) {
            setSubTitle(blending_element, getString(R.string.advanced_blending_summary));
        }
        else if (id == 2) {
            setSubTitle(blending_element, getString(R.string.voronoi_blending_summary));
        }
        else if (id == 3) {
            setSubTitle(blending_element, getString(R.string.no_blending_summary));
        }

    }

    /**
     * Maps a projection value to its summary subtitle the same way; for example, 3 shows the
     * auto-detect summary.
     */
    public void updateProjectionSettings(int id) {

        if (id == 0) {
            setSubTitle(projection_element, getString(R.string.spherical_proj_summary));
        }
        else if (id == 1) {
            setSubTitle(projection_element, getString(R.string.cylindrical_proj_summary));
        }
        else if (id == 2) {
            setSubTitle(projection_element, getString(R.string.planar_proj_summary));
        }
        else if (id == 3) {
            setSubTitle(projection_element, getString(R.string.auto_detect_proj_summary));
        }

    }
}
