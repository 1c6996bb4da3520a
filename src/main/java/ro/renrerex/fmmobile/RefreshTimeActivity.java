package ro.renrerex.fmmobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.Toast;

public class RefreshTimeActivity extends Activity {
    int time_refresh;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_refresh_time);

        // get refresh time from previous activity

        time_refresh=getIntent().getIntExtra("time_refresh",1);

        final NumberPicker picker = findViewById(R.id.nb_time_refresh);

        // The range is set before setValue so the value is kept within 1 to 60.
        picker.setMinValue(1);
        picker.setMaxValue(60);
        picker.setValue(time_refresh);



        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The new value is only shown in a toast. Nothing is stored here.
                Toast.makeText(RefreshTimeActivity.this, "New "+newVal, Toast.LENGTH_SHORT).show();
            }

        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh_time, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onCancel(View view) {

        // Both buttons only show their message and close the screen.
        Toast.makeText(this,"Modificarile au fost anulate.",Toast.LENGTH_SHORT).show();
        finish();
    }
    public void onOk(View view) {

        Toast.makeText(this,"Modificarile au fost salvate.",Toast.LENGTH_SHORT).show();
        finish();
    }
}
