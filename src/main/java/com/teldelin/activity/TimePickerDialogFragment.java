package com.teldelin.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.teldelin.tabletsecurity.R;

/**
 * A {@link android.support.v4.app.DialogFragment} subclass that shows a
 * {@link android.widget.TimePicker} and a done button to allow the user to pick a time.
 */
public class TimePickerDialogFragment extends DialogFragment {

   /**
    * Set in onAttach from the host activity, which must implement TimeChangedListener.
    */
   private TimeChangedListener listener;

   TimePicker          timePicker;
   Button              doneButton;

   /**
    * The activity which owns this instance of the time picker.
    */
   public interface TimeChangedListener {
      /**
       * Method to allow activity to take action
       * once the dialog is dismissed
       * 
       * @param newhour
       * @param newMinute
       */
      public void onTimeChanged2(int newhour, int newMinute);

   }

   private void notifyTimeChanged() {
      // getCurrentHour returns 0 to 23 whether or not the picker shows 24-hour time.
      int hour = this.timePicker.getCurrentHour();
      int minute = this.timePicker.getCurrentMinute();
      this.listener.onTimeChanged2(hour, minute);
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // This makes sure that the container activity has implemented
      // the callback interface. If not, it throws an exception
      try {
         // A host that does not implement the interface fails at attach time with a clearer
         // message.
         this.listener = (TimeChangedListener) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement TimeChangedListener");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.time_picker_dialog_frag_lollipop, container, false);

      this.doneButton = (Button) v.findViewById(R.id.done);
      this.doneButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            dismiss();
         }
      });
      this.timePicker = (TimePicker) v.findViewById(R.id.timePicker);
      this.timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
      // Changes are not reported as they happen; the picker is read once on dismissal.
      this.timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

         @Override
         public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
         }
      });

      return v;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      this.notifyTimeChanged();
   }
}
