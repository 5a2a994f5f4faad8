/*
 * Launch screen that signs in with Firebase Authentication using a fixed email and password, then
 * opens PlayerActivity if sign-in succeeds or OfflineActivity on any failure. onCreate shows the
 * progress bar, hides the no-internet panel and calls signIn at once. Tapping the retry text
 * restores that same state and calls signIn again. The completion callback hides the progress bar
 * before it starts the next screen.
 */
package com.zalrovex.dubstepgutter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class MainActivity extends AppCompatActivity {
    private FirebaseAuth mAuth;
    private ProgressBar loading;
    private LinearLayout noInternet;
    private TextView txtCheckagain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAuth = FirebaseAuth.getInstance();
        loading = findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        noInternet = findViewById(R.id.noInternet);
        noInternet.setVisibility(View.GONE);
        txtCheckagain = findViewById(R.id.txtCheckagain);
        // After onCreate, this tap is the only way back into signIn.
        txtCheckagain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noInternet.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                signIn();
            }
        });

        signIn();
    }
    /**
     * Each call sends a new sign-in request. The listener is registered with this activity, so the
     * Task API removes it if the activity stops before the result arrives.
     */
    public void signIn(){
        mAuth.signInWithEmailAndPassword("player@account.example", "YOUR_PASSWORD")
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        loading.setVisibility(View.GONE);
                        if (task.isSuccessful()) {
                            startActivity(new Intent(MainActivity.this, PlayerActivity.class));
                        } else {
                            // Without a sign-in, fall back to the offline player
                            startActivity(new Intent(MainActivity.this, OfflineActivity.class));
                        }
                    }
                });

    }
}
