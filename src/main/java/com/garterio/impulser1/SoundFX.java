/*
 * Runs the sound-effects screen for the playback service: a five-band equalizer with presets, bass
 * boost, a loudness gain bar, a virtualizer, a preset reverb, and left/right channel volume.
 * onCreate binds the views and gives them the shared body typeface. It takes the PService from
 * WorkActivity's player connection and greys out controls the device lacks. Then, for each
 * supported effect, it restores the switch, bar or spinner from FxDatabaseHelper before attaching
 * listeners, so loading saved values neither writes them back nor pushes them to the effect.
 * Listeners apply changes to the service live and save them when a drag ends or a switch or
 * spinner changes.
 */
package com.garterio.impulser1;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garterio.impulser1.database.FxDatabaseHelper;
import com.garterio.impulser1.database.UsageDatabase;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.HashMap;

public class SoundFX extends AppCompatActivity {

    ImageButton backButton;

    TextView mainTitle;

    //EQ
    TextView title;

    SwitchCompat eqSwitch;
    RelativeLayout eqSwitchLayout;

    AppCompatSeekBar
            band1Seek,
            band2Seek,
            band3Seek,
            band4Seek,
            band5Seek;


    TextView band1Title,
            band2Title,
            band3Title,
            band4Title,
            band5Title;

    TextView band1Min,
            band2Min,
            band3Min,
            band4Min,
            band5Min;

    TextView band1Max,
            band2Max,
            band3Max,
            band4Max,
            band5Max;

    /**
     * Lists the device's equalizer presets by index plus one final "Custom" entry, filled in
     * onCreate only when the equalizer is supported.
     */
    MaterialSpinner eqSpinner;
    //EQ END

    //VOL
    TextView volumeTitle;
    TextView volLeftTitle;
    TextView volRightTitle;
    SeekBar volLeftSeek;
    SeekBar volRightSeek;
    TextView volLeftPercent;
    TextView volRightPercent;
    //VOL END

    //BASS
    TextView bassTitle;
    SwitchCompat bassSwitch;
    SeekBar bassSeek;
    TextView bassPercent;
    //BASS END

    //VIRT
    TextView virtTitle;
    SwitchCompat virtSwitch;
    SeekBar virtSeek;
    TextView virtPercent;
    //VIRT END

    //AMB
    TextView ampTitle;
    SwitchCompat ampSwitch;
    SeekBar ampSeek;
    TextView ampPercent;
    //AMB END

    //REV
    TextView reverbTitle;
    SwitchCompat reverbSwitch;
    /**
     * Filled with the reverb names built in onCreate; the selected position is used directly as
     * the reverb preset number.
     */
    MaterialSpinner reverbSpinner;
    //REV END

    //INFO
    TextView eqInfo;
    TextView volumeInfo;
    TextView bassInfo;
    TextView virtInfo;
    TextView ampInfo;
    TextView reverbInfo;
    //INFO END

    PService service;
    /**
     * Lower and upper equalizer band levels, read once in onCreate and left at 0 when the
     * equalizer is unsupported. The code treats them as hundredths of a dB (labels divide by 100).
     * Every band bar stores level minus bandLevelMin, so bar position 0 is the lowest level.
     */
    short bandLevelMin = 0;
    short bandLevelMax = 0;

    /**
     * Each PService flag says whether the device supports one effect: equalizerSupported,
     * bassBoostSupported, loudnessEnhancerSupported (the loudness bar), virtualizerSupported and
     * reverbSupported. The same flags guard the setup blocks in onCreate, so a disabled
     * control is never restored or given a listener. The balance bars are not gated.
     */
    void disableUnsupportedControls() {
        if (!PService.equalizerSupported) {
            this.eqSwitch.setEnabled(false);
            this.band1Seek.setEnabled(false);
            this.band2Seek.setEnabled(false);
            this.band3Seek.setEnabled(false);
            this.band4Seek.setEnabled(false);
            this.band5Seek.setEnabled(false);
            this.eqSpinner.setEnabled(false);
            this.eqInfo.setText("Sorry, this feature is not supported on your device");
        }
        if (!PService.bassBoostSupported) {
            this.bassSwitch.setEnabled(false);
            this.bassSeek.setEnabled(false);
            this.bassInfo.setText("Sorry, this feature is not supported on your device");
        }
        if (!PService.loudnessEnhancerSupported) {
            this.ampSwitch.setEnabled(false);
            this.ampSeek.setEnabled(false);
            this.ampInfo.setText("Sorry, this feature is not supported on your device");
        }
        if (!PService.virtualizerSupported) {
            this.virtSwitch.setEnabled(false);
            this.virtSeek.setEnabled(false);
            this.virtInfo.setText("Sorry, this feature is not supported on your device");
        }
        if (!PService.reverbSupported) {
            this.reverbSwitch.setEnabled(false);
            this.reverbSpinner.setEnabled(false);
            this.reverbInfo.setText("Sorry, this feature is not supported on your device");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_fx_v2);

        // Bumps a usage counter every time onCreate runs, which also includes the system
        // recreating the activity.
        UsageDatabase usageDB = new UsageDatabase(getApplicationContext());
        usageDB.incrementEqCount();

        //START OF INIT
        //bar
        backButton = findViewById(R.id.fx_bt_back);
        // Only closes the screen; nothing needs saving here because each control saves its own
        // value as it changes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mainTitle = findViewById(R.id.fx_tv_main_title);
        //bar end

        //EQ
        title = findViewById(R.id.tv_title);

        eqSwitch = findViewById(R.id.eq_switch);
        eqSwitchLayout = findViewById(R.id.eq_switch_rl);

        band1Title = findViewById(R.id.b1_title);
        band1Min = findViewById(R.id.b1_min);
        band1Max = findViewById(R.id.b1_max);
        band1Title.setTypeface(WorkActivity.bodyTypeface);
        band1Min.setTypeface(WorkActivity.bodyTypeface);
        band1Max.setTypeface(WorkActivity.bodyTypeface);
        band1Seek = findViewById(R.id.b1_sb);

        band2Title = findViewById(R.id.b2_title);
        band2Min = findViewById(R.id.b2_min);
        band2Max = findViewById(R.id.b2_max);
        band2Title.setTypeface(WorkActivity.bodyTypeface);
        band2Min.setTypeface(WorkActivity.bodyTypeface);
        band2Max.setTypeface(WorkActivity.bodyTypeface);
        band2Seek = findViewById(R.id.b2_sb);

        band3Title = findViewById(R.id.b3_title);
        band3Min = findViewById(R.id.b3_min);
        band3Max = findViewById(R.id.b3_max);
        band3Title.setTypeface(WorkActivity.bodyTypeface);
        band3Min.setTypeface(WorkActivity.bodyTypeface);
        band3Max.setTypeface(WorkActivity.bodyTypeface);
        band3Seek = findViewById(R.id.b3_sb);

        band4Title = findViewById(R.id.b4_title);
        band4Min = findViewById(R.id.b4_min);
        band4Max = findViewById(R.id.b4_max);
        band4Title.setTypeface(WorkActivity.bodyTypeface);
        band4Min.setTypeface(WorkActivity.bodyTypeface);
        band4Max.setTypeface(WorkActivity.bodyTypeface);
        band4Seek = findViewById(R.id.b4_sb);

        band5Title = findViewById(R.id.b5_title);
        band5Min = findViewById(R.id.b5_min);
        band5Max = findViewById(R.id.b5_max);
        band5Title.setTypeface(WorkActivity.bodyTypeface);
        band5Min.setTypeface(WorkActivity.bodyTypeface);
        band5Max.setTypeface(WorkActivity.bodyTypeface);
        band5Seek = findViewById(R.id.b5_sb);

        //VOL
        volumeTitle = findViewById(R.id.vol_tv_title);
        volLeftTitle = findViewById(R.id.vol_left_tv_title);
        volRightTitle = findViewById(R.id.vol_right_tv_title);
        volLeftPercent = findViewById(R.id.vol_left_tv_percentage);
        volRightPercent = findViewById(R.id.vol_right_tv_percentage);


        //BASS
        bassTitle = findViewById(R.id.bass_tv_title);
        virtTitle = findViewById(R.id.virt_tv_title);
        ampTitle = findViewById(R.id.amp_tv_title);
        reverbTitle = findViewById(R.id.rev_tv_title);
        bassPercent = findViewById(R.id.bass_tv_percentage);
        virtPercent = findViewById(R.id.virt_tv_percentage);
        ampPercent = findViewById(R.id.amp_tv_percentage);
        eqInfo = findViewById(R.id.eq_tv_info);
        volumeInfo = findViewById(R.id.vol_tv_info);
        bassInfo = findViewById(R.id.bass_tv_info);
        virtInfo = findViewById(R.id.virt_tv_info);
        ampInfo = findViewById(R.id.amp_tv_info);
        reverbInfo = findViewById(R.id.rev_tv_info);

        bassSwitch = findViewById(R.id.bass_switch);
        virtSwitch = findViewById(R.id.virt_switch);
        ampSwitch = findViewById(R.id.amp_switch);
        reverbSwitch = findViewById(R.id.rev_switch);

        volLeftSeek = findViewById(R.id.vol_sb_left);
        volRightSeek = findViewById(R.id.vol_sb_right);
        bassSeek = findViewById(R.id.bass_sb);
        virtSeek = findViewById(R.id.virt_sb);
        ampSeek = findViewById(R.id.amp_sb);

        eqSpinner = findViewById(R.id.eq_sp);
        reverbSpinner = findViewById(R.id.rev_spinner);

        volLeftTitle.setTypeface(WorkActivity.bodyTypeface);
        volRightTitle.setTypeface(WorkActivity.bodyTypeface);
        volLeftPercent.setTypeface(WorkActivity.bodyTypeface);
        volRightPercent.setTypeface(WorkActivity.bodyTypeface);
        bassPercent.setTypeface(WorkActivity.bodyTypeface);
        virtPercent.setTypeface(WorkActivity.bodyTypeface);
        ampPercent.setTypeface(WorkActivity.bodyTypeface);
        eqInfo.setTypeface(WorkActivity.bodyTypeface);
        volumeInfo.setTypeface(WorkActivity.bodyTypeface);
        bassInfo.setTypeface(WorkActivity.bodyTypeface);
        virtInfo.setTypeface(WorkActivity.bodyTypeface);
        ampInfo.setTypeface(WorkActivity.bodyTypeface);
        reverbInfo.setTypeface(WorkActivity.bodyTypeface);

        // The list position is passed unchanged to the reverb as its preset number, so this order
        // must match the numbering the reverb expects, with "None" at 0.
        ArrayList<String> reverbNames = new ArrayList<String>();
        reverbNames.add("None");
        reverbNames.add("Small Room");
        reverbNames.add("Medium Room");
        reverbNames.add("Large Room");
        reverbNames.add("Medium Hall");
        reverbNames.add("Large Hall");
        reverbNames.add("Plate");
        reverbSpinner.setItems(reverbNames);
        //INIT END

        service = WorkActivity.playerService.getService();
        // Must come after every findViewById above, because it calls methods on those views.
        disableUnsupportedControls();
        // One helper instance is captured by all the listeners below, so it is final; the
        // equalizer spinner restore creates a separate instance just for one read.
        final FxDatabaseHelper helper = new FxDatabaseHelper(getApplicationContext());

        // This whole block only runs on supported devices, so bandLevelMin and bandLevelMax are
        // valid only inside it and in the band listeners it attaches.
        if (PService.equalizerSupported) {
            //Common vals
            bandLevelMin = service.getEqualizer().getBandLevelRange()[0];
            bandLevelMax = service.getEqualizer().getBandLevelRange()[1];

            //GET VALS

            eqSwitch.setChecked(helper.isEqEnabled());
            // Bars and preset spinner follow the saved switch state, but the equalizer's own
            // enabled state is not set here. It changes only through the switch listener, which is
            // attached later so this setChecked does not fire it.
            band1Seek.setEnabled(eqSwitch.isChecked());
            band2Seek.setEnabled(eqSwitch.isChecked());
            band3Seek.setEnabled(eqSwitch.isChecked());
            band4Seek.setEnabled(eqSwitch.isChecked());
            band5Seek.setEnabled(eqSwitch.isChecked());
            eqSpinner.setEnabled(eqSwitch.isChecked());

            //adapter
            final HashMap<Integer, String> presetMap = new HashMap<>();
            final ArrayList<String> presetNames = new ArrayList<>();
            // Index numberOfPresets, one past the last real preset, is "Custom". For example, with
            // 5 presets, indices 0–4 hold preset names and 5 is Custom. Every later Custom check
            // compares against numberOfPresets.
            final short numberOfPresets = service.getEqualizer().getNumberOfPresets();
            presetMap.put((int) numberOfPresets, "Custom");
            for (int i = 0; i < numberOfPresets; i++) {
                presetMap.put(i, service.getEqualizer().getPresetName((short) i));
                presetNames.add(presetMap.get(i));
            }
            presetNames.add("Custom");
            eqSpinner.setItems(presetNames);
            // Restored before the listener is attached, so showing the saved mode does not
            // re-apply a preset or rewrite the stored bands.
            eqSpinner.setSelectedIndex(new FxDatabaseHelper(getApplicationContext()).getEqMode());
            eqSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MaterialSpinner spinner, int position, long id, Object item) {
                    // Choosing a real preset applies it to the equalizer. Choosing Custom leaves
                    // the equalizer as it is, and the bars are then resynced to its current
                    // levels.
                    if (!presetNames.get(position).contentEquals("Custom")) {
                        service.getEqualizer().usePreset((short) position);
                    }
                    // Each setProgress fires that band's listener with fromUser false. The
                    // listener sets the same level again and does not switch the spinner to
                    // Custom. Bands 0 to 4 are read by fixed index.
                    band1Seek.setProgress(service.getEqualizer().getBandLevel((short) 0) - bandLevelMin);
                    band2Seek.setProgress(service.getEqualizer().getBandLevel((short) 1) - bandLevelMin);
                    band3Seek.setProgress(service.getEqualizer().getBandLevel((short) 2) - bandLevelMin);
                    band4Seek.setProgress(service.getEqualizer().getBandLevel((short) 3) - bandLevelMin);
                    band5Seek.setProgress(service.getEqualizer().getBandLevel((short) 4) - bandLevelMin);

                    // Stored bands are levels, not bar positions. Adding bandLevelMin back turns,
                    // for example, progress 1800 with a minimum of -1500 into a level of 300.
                    // Storage uses band numbers 1–5, while the equalizer uses 0–4.
                    helper.setEqBand(1, band1Seek.getProgress() + bandLevelMin);
                    helper.setEqBand(2, band2Seek.getProgress() + bandLevelMin);
                    helper.setEqBand(3, band3Seek.getProgress() + bandLevelMin);
                    helper.setEqBand(4, band4Seek.getProgress() + bandLevelMin);
                    helper.setEqBand(5, band5Seek.getProgress() + bandLevelMin);
                    helper.setEqMode(position);
                }
            });

            // getCenterFreq is divided by 1000 in integer math before labelling in Hz. The dB
            // labels divide the level by 100, so -1500 shows as "-15 dB".
            band1Title.setText(service.getEqualizer().getCenterFreq((short) 0) / 1000 + " Hz");
            band1Min.setText(bandLevelMin / 100 + " dB");
            band1Max.setText(bandLevelMax / 100 + " dB");
            // setMax must precede setProgress, or a saved value above SeekBar's default maximum of
            // 100 would be clamped. With a range of -1500..1500 the max is 3000, and a saved 300
            // restores to progress 1800.
            band1Seek.setMax(bandLevelMax - bandLevelMin);
            band1Seek.setProgress(helper.getEqBand(1) - bandLevelMin);

            band2Title.setText(service.getEqualizer().getCenterFreq((short) 1) / 1000 + " Hz");
            band2Min.setText(bandLevelMin / 100 + " dB");
            band2Max.setText(bandLevelMax / 100 + " dB");
            band2Seek.setMax(bandLevelMax - bandLevelMin);
            band2Seek.setProgress(helper.getEqBand(2) - bandLevelMin);

            band3Title.setText(service.getEqualizer().getCenterFreq((short) 2) / 1000 + " Hz");
            band3Min.setText(bandLevelMin / 100 + " dB");
            band3Max.setText(bandLevelMax / 100 + " dB");
            band3Seek.setMax(bandLevelMax - bandLevelMin);
            band3Seek.setProgress(helper.getEqBand(3) - bandLevelMin);

            band4Title.setText(service.getEqualizer().getCenterFreq((short) 3) / 1000 + " Hz");
            band4Min.setText(bandLevelMin / 100 + " dB");
            band4Max.setText(bandLevelMax / 100 + " dB");
            band4Seek.setMax(bandLevelMax - bandLevelMin);
            band4Seek.setProgress(helper.getEqBand(4) - bandLevelMin);

            band5Title.setText(service.getEqualizer().getCenterFreq((short) 4) / 1000 + " Hz");
            band5Min.setText(bandLevelMin / 100 + " dB");
            band5Max.setText(bandLevelMax / 100 + " dB");
            band5Seek.setMax(bandLevelMax - bandLevelMin);
            band5Seek.setProgress(helper.getEqBand(5) - bandLevelMin);

            // END OF INIT

            //EQ
            eqSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                    // Saving the status first means the later getEqMode and getEqBand calls read
                    // stored values, not the bars.
                    helper.setEqStatus(isChecked);
                    service.getEqualizer().setEnabled(isChecked);
                    band1Seek.setEnabled(isChecked);
                    band2Seek.setEnabled(isChecked);
                    band3Seek.setEnabled(isChecked);
                    band4Seek.setEnabled(isChecked);
                    band5Seek.setEnabled(isChecked);
                    eqSpinner.setEnabled(isChecked);
                    // Re-enabling re-applies the saved state. If the stored mode is the Custom
                    // index, the five stored bands are written to equalizer bands 0–4; otherwise
                    // the stored preset index is used again.
                    if (isChecked) {
                        if ((int) numberOfPresets == helper.getEqMode())
                        {
                            for (int i = 1; i <= 5; i++)
                            {
                                service.getEqualizer().setBandLevel((short) (i-1), (short) helper.getEqBand(i));
                            }
                        } else {
                            service.getEqualizer().usePreset((short) helper.getEqMode());
                        }
                    }
                }
            });

            band1Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Applies the level live while dragging. For example, progress 1500 with a
                    // minimum of -1500 sets level 0.
                    service.getEqualizer().setBandLevel((short) 0, (short) (bandLevelMin + progress));
                    // Only a user drag switches the spinner to Custom; programmatic moves from
                    // preset selection must keep the chosen preset shown.
                    if (fromUser) {
                        eqSpinner.setSelectedIndex((int) numberOfPresets);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saved only on release, not for each step of the drag. Any manual change
                    // marks the stored mode as Custom, so re-enabling uses the stored bands.
                    helper.setEqBand(1, band1Seek.getProgress() + bandLevelMin);
                    helper.setEqMode((int) numberOfPresets);
                }
            });

            // Same pattern as band 1, using equalizer band 1 and stored band 2.
            band2Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    service.getEqualizer().setBandLevel((short) 1, (short) (bandLevelMin + progress));
                    if (fromUser) {
                        eqSpinner.setSelectedIndex((int) numberOfPresets);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    helper.setEqBand(2, band2Seek.getProgress() + bandLevelMin);
                    helper.setEqMode((int) numberOfPresets);
                }
            });

            // Same pattern as band 1, using equalizer band 2 and stored band 3.
            band3Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    service.getEqualizer().setBandLevel((short) 2, (short) (bandLevelMin + progress));
                    if (fromUser) {
                        eqSpinner.setSelectedIndex((int) numberOfPresets);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    helper.setEqBand(3, band3Seek.getProgress() + bandLevelMin);
                    helper.setEqMode((int) numberOfPresets);
                }
            });

            // Same pattern as band 1, using equalizer band 3 and stored band 4.
            band4Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    service.getEqualizer().setBandLevel((short) 3, (short) (bandLevelMin + progress));
                    if (fromUser) {
                        eqSpinner.setSelectedIndex((int) numberOfPresets);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    helper.setEqBand(4, band4Seek.getProgress() + bandLevelMin);
                    helper.setEqMode((int) numberOfPresets);
                }
            });

            // Same pattern as band 1, using equalizer band 4 and stored band 5.
            band5Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    service.getEqualizer().setBandLevel((short) 4, (short) (bandLevelMin + progress));
                    if (fromUser) {
                        eqSpinner.setSelectedIndex((int) numberOfPresets);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    helper.setEqBand(5, band5Seek.getProgress() + bandLevelMin);
                    helper.setEqMode((int) numberOfPresets);
                }
            });
            //EQ END


        }

        // Maximums are set whether or not an effect is supported, and before any restore below, so
        // saved values are not clamped. Bass uses 0–1000 strength, virtualizer uses 0–100 (scaled
        // by 10 when applied), volume uses percent, and the gain bar uses 0–1500 mB.
        bassSeek.setMax(1000);
        virtSeek.setMax(100);
        volLeftSeek.setMax(100);
        volRightSeek.setMax(100);
        ampSeek.setMax(1500);

        //BASS
        if (PService.bassBoostSupported)
        {

            // Restored before the listener is attached, so this does not write the status back or
            // toggle the effect.
            bassSwitch.setChecked(helper.isBassBoostEnabled());

            if (bassSwitch.isChecked())
            {
                bassSeek.setEnabled(true);
            } else
            {
                bassSeek.setEnabled(false);
            }

            bassSeek.setProgress(helper.getBassBoostValue());
            // Integer percent of the 0–1000 strength; 650 shows as "65%" and 5 shows as "0%".
            bassPercent.setText(bassSeek.getProgress() * 100 / 1000 + "%");

            bassSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    helper.setBassBoostStatus(isChecked);
                    service.getBassBoost().setEnabled(isChecked);
                    bassSeek.setEnabled(isChecked);
                    if (isChecked) {
                        // On enable, the strength comes from the saved value, which matches the
                        // bar because the bar is saved on each release.
                        service.getBassBoost().setStrength((short) helper.getBassBoostValue());
                    }
                }
            });

            //END OF BASS INIT

            bassSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    bassPercent.setText((seekBar.getProgress() * 100 / 1000) + "%");
                    // Applied live while dragging; only stored on release.
                    service.getBassBoost().setStrength((short) progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    helper.setBassBoostValue(seekBar.getProgress());
                }
            });
        }
        if (PService.loudnessEnhancerSupported)
        {
            // The loudness gain is kept through the helper's ambience entries; the switch and bar
            // are restored before listeners attach.
            ampSwitch.setChecked(helper.isAmbienceEnabled());
            if (ampSwitch.isChecked())
            {
                ampSeek.setEnabled(true);
            } else
            {
                ampSeek.setEnabled(false);
            }
            ampSeek.setProgress(helper.getAmbienceValue());
            // Shows the raw value in mB, with no conversion.
            ampPercent.setText(ampSeek.getProgress() + " mB");
            ampSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    helper.setAmbienceStatus(isChecked);
                    ampSeek.setEnabled(isChecked);
                    service.getLoudnessEnhancer().setEnabled(isChecked);
                    if (isChecked) {
                        // On enable, re-applies the saved gain as the target.
                        service.getLoudnessEnhancer().setTargetGain((short) helper.getAmbienceValue());
                    }
                }
            });
            ampSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The target gain tracks the bar live; it is stored on release.
                    service.getLoudnessEnhancer().setTargetGain(progress);
                    ampPercent.setText(seekBar.getProgress() + " mB");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    helper.setAmbienceValue(seekBar.getProgress());
                }
            });
        }
        if (PService.virtualizerSupported)
        {
            virtSwitch.setChecked(helper.isVirtualizerEnabled());
            if (virtSwitch.isChecked())
            {
                virtSeek.setEnabled(true);
            } else
            {
                virtSeek.setEnabled(false);
            }
            // The stored value is the full strength (0–1000), but the bar holds tenths. A stored
            // 730 restores to 73 and shows "73%"; the last digit is dropped by integer division.
            virtSeek.setProgress(helper.getVirtualizerValue() / 10);
            virtPercent.setText(virtSeek.getProgress() + "%");
            virtSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    helper.setVirtualizerStatus(isChecked);
                    service.getVirtualizer().setEnabled(isChecked);
                    virtSeek.setEnabled(isChecked);
                    if (isChecked) {
                        // The stored value is already scaled, so it is applied without
                        // multiplying.
                        service.getVirtualizer().setStrength((short) helper.getVirtualizerValue());
                    }
                }
            });
            virtSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Bar position times 10 gives the strength, so 45 sets 450.
                    service.getVirtualizer().setStrength((short)  (progress*10));
                    virtPercent.setText(seekBar.getProgress() + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    helper.setVirtualizerValue(seekBar.getProgress() * 10);
                }
            });
        }

        if (PService.reverbSupported) {
            // The switch and spinner are restored before listeners attach, so this does not
            // reapply or save the preset.
            reverbSwitch.setChecked(helper.isReverbEnabled());
            if (reverbSwitch.isChecked()) {
                reverbSpinner.setEnabled(true);
            } else {
                reverbSpinner.setEnabled(false);
            }

            reverbSpinner.setSelectedIndex(helper.getReverbPreset());
            reverbSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    helper.setReverbEnabled(isChecked);
                    reverbSpinner.setEnabled(isChecked);
                    service.getReverb().setEnabled(isChecked);
                    if (isChecked) {
                        // On enable, the spinner is reset to the stored preset and that preset is
                        // applied, since the reverb may hold a different one.
                        reverbSpinner.setSelectedIndex(helper.getReverbPreset());
                        service.getReverb().setPreset((short) helper.getReverbPreset());
                    }
                }
            });
            reverbSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MaterialSpinner materialSpinner, int position, long id, Object item) {
                    // Any selection is saved and applied at once; there is no separate release
                    // step as with the bars.
                    helper.setReverbPreset(position);
                    service.getReverb().setPreset((short) position);
                }
            });
        }
        // Volume is not gated by any support flag. Progress is restored before listeners attach,
        // so the service volume is not changed by opening the screen.
        volLeftSeek.setProgress(helper.getLeftSideValue());
        volRightSeek.setProgress(helper.getRightSideValue());
        volLeftPercent.setText(volLeftSeek.getProgress() + "%");
        volRightPercent.setText(volRightSeek.getProgress() + "%");
        volLeftSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // The other channel's value comes from storage, not the right bar. For
                    // example, left at 75 with a stored right of 100 calls setVolume(0.75f, 1.0f).
                    // Any exception is caught so the label still updates.
                    service.setVolume((float) progress/(float)100.0, (float) helper.getRightSideValue()/(float)100.0);
                } catch (Exception e) {

                }
                volLeftPercent.setText(seekBar.getProgress()  + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored on release; the right bar's listener reads this stored value as its left
                // channel.
                helper.setLeftSideValue(seekBar.getProgress());
            }
        });
        volRightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Mirror of the left bar: the left channel comes from storage and this bar
                    // gives the right channel as progress divided by 100.
                    service.setVolume((float) helper.getLeftSideValue()/(float)100.0, (float) progress/(float)100.0);
                } catch (Exception e) {

                }
                volRightPercent.setText(seekBar.getProgress()  + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored on release; the left bar's listener reads this value as its right
                // channel.
                helper.setRightSideValue(seekBar.getProgress());
            }
        });
    }

}
