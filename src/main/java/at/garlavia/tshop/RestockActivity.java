package at.garlavia.tshop;

import androidx.appcompat.app.AppCompatActivity;

/** Placeholder until this screen is written. */
public class RestockActivity extends AppCompatActivity {
}
