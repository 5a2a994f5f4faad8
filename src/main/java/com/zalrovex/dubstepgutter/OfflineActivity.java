/*
 * Offline music player that lists audio files from a folder under Downloads, plays them with one
 * shared MediaPlayer and keeps a player notification in step. The player, the current index, the
 * filtered list and several views are static. A later instance of the screen and the static
 * notification handlers therefore act on the same playback. loadDownloadedSongs fills two lists:
 * list_items holds every track, and list_itemsSearch holds the filtered tracks that the adapter,
 * currentSong and every play path index. preparePlayer resets and prepares the player
 * synchronously; the OnPreparedListener set in onCreate then starts playback and the one-second
 * playCycle ticks that drive the seek bar.
 */
package com.zalrovex.dubstepgutter;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrovex.dubstepgutter.notifications.notificationGenerator;

import java.io.IOException;
import java.util.ArrayList;

public class OfflineActivity extends AppCompatActivity {
    static SeekBar timeLine;
    /**
     * Full list read from the media store; search filters from it and never changes it.
     */
    ArrayList<list_Item> list_items;
    /**
     * Tracks currently shown and playable, which currentSong indexes. It is static so the
     * notification handlers can reach it.
     */
    static ArrayList<list_Item> list_itemsSearch;
    /**
     * Shared by every instance. onDestroy keeps it while it plays, so a later onCreate finds it
     * non-null and rebinds the UI to it.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * currentSong is an index into list_itemsSearch. progress is the last seek-bar value recorded
     * while playing, in milliseconds, and is applied when the user lets go of the bar.
     */
    static int currentSong,progress;
    /**
     * isHiding records whether the menu has hidden the artwork area. isNotification is set in
     * onStop, and after that track changes on completion also refresh the notification.
     */
    boolean isHiding=false, isNotification=false;
    ImageView loopBtn;
    static ImageView playing;
    static TextView  titre ;
    RelativeLayout imgParent;
    static LinearLayout controlsView;
    MyGaleryAdapter myAdapter;
    TextView emptyTxt, currentDurationTxt, durationTxt;
    Handler timeHandler;
    Runnable runnable;
    /**
     * Static, so the loop choice outlives this instance; onCreate and onResume read it to pick the
     * button image.
     */
    private static boolean looping;
    LinearLayout searchBar;
    EditText searchTxt;
    /**
     * Time of the last back press in epoch milliseconds, used for the double-press exit.
     */
    long time;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offlineplayer);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any player notification left from earlier, now that this screen is in front.
        mNotificationManager.cancel(notificationGenerator.NOTIFICATION_ID_CUSTOM_BIG);
        emptyTxt=findViewById(R.id.emptyTxt);
        currentDurationTxt=findViewById(R.id.cureentDurationTxt);
        durationTxt=findViewById(R.id.durationTxt);
        loopBtn=findViewById(R.id.loopBtn);
        if(looping)loopBtn.setImageResource(R.drawable.loop);
        else loopBtn.setImageResource(R.drawable.noloop);
        ImageView image =findViewById(R.id.imgArtist);
        image.setImageResource(R.drawable.dub1);
        imgParent=findViewById(R.id.allViewOffline);
        controlsView=findViewById(R.id.controlsView);
        controlsView.setVisibility(View.VISIBLE);
        // Tapping the artwork shows or hides the playback controls.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(controlsView.getVisibility()==View.GONE){
                    controlsView.setVisibility(View.VISIBLE);
                }else{
                    controlsView.setVisibility(View.GONE);
                }
            }
        });
        playing=findViewById(R.id.playing);
        titre =findViewById(R.id.titre);
        timeLine=findViewById(R.id.timeBar);
        timeHandler = new Handler();
        ListView playlist=findViewById(R.id.playlist);
        // New lists replace the static one on every onCreate, so from here on the notification
        // handlers use this instance's list.
        list_itemsSearch= new ArrayList<list_Item>();
        list_items= new ArrayList<list_Item>();
        // Fills the lists only if read access is already granted; otherwise they stay empty until
        // onRequestPermissionsResult.
        checkPermission();
       // With no player, prepare the current track if there is one, or else create an empty player
       // so the listeners below have an object to attach to. With a surviving player, rebind the
       // seek bar, the title, the play/pause icon and the ticks to it.
       if(mediaPlayer == null) {
           if (!list_itemsSearch.isEmpty()) {
               preparePlayer(list_itemsSearch.get(currentSong).url);
           } else {
               mediaPlayer = new MediaPlayer();
           }
       }else{
           timeLine.setMax(mediaPlayer.getDuration());
           titre.setText(list_itemsSearch.get(currentSong).name);
           if (mediaPlayer.isPlaying()){
               playing.setImageResource(R.drawable.pause);
           }else{
               playing.setImageResource(R.drawable.play);
           }
           playCycle();
       }

        myAdapter= new MyGaleryAdapter(list_itemsSearch);
        playlist.setAdapter(myAdapter);
        // Progress is recorded only while playing. On release, a playing track seeks to it;
        // otherwise the bar is set back to the last recorded value, so dragging while paused does
        // not move playback.
        timeLine.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer.isPlaying()) {
                    OfflineActivity.progress=progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mediaPlayer.isPlaying())mediaPlayer.seekTo(progress);
                else seekBar.setProgress(progress);
            }
        });
        // Moves on with wrap-around unless looping, in which case the same index is prepared
        // again. Example: with 3 tracks, currentSong 2 becomes 3 and then wraps to 0.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A search that matched nothing leaves no track to go on to.
                if (list_itemsSearch.isEmpty()) return;
                if (!looping) {
                    currentSong++;
                    if (currentSong == list_itemsSearch.size()) {
                        currentSong = 0;
                    }
                }
                preparePlayer(list_itemsSearch.get(currentSong).url);
                if(isNotification){
                    notificationGenerator.playerNotification(null,list_itemsSearch.get(currentSong).name,true);
                }
            }


        });
        // Runs once a source is ready. It sets the bar maximum to the duration in milliseconds,
        // fills the title and the duration text, starts playback and begins the ticks.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                timeLine.setMax(mp.getDuration());
                titre.setText(list_itemsSearch.get(currentSong).name);
                durationTxt.setText(getTime(timeLine.getMax()));
                mp.start();
                playing.setImageResource(R.drawable.pause);
                playCycle();
            }
        });
        playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match list_itemsSearch indexes because the adapter shows that same
                // list.
                currentSong=position;
                preparePlayer(list_itemsSearch.get(currentSong).url);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offline_menu, menu);
        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Both submitting and every keystroke filter the list. Returning false leaves the
        // SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.allview:
                // Toggles the artwork area and swaps the menu icon to match the new state.
                if(!isHiding){
                    item.setIcon(R.drawable.ic_gone);
                    imgParent.setVisibility(View.GONE);
                }else{
                    item.setIcon(R.drawable.ic_visible);
                    imgParent.setVisibility(View.VISIBLE);
                }
                isHiding=!isHiding;
                return true;

            case R.id.search:
                // The search box is the item's own SearchView; no separate bar is laid out.
                if(searchBar == null) return false;
                if(searchBar.getVisibility()== View.GONE){
                    searchBar.setVisibility(View.VISIBLE);
                }else {
                    searchBar.setVisibility(View.GONE);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onResume() {
        // Re-reads the static loop flag each time the screen comes back.
        if(looping)loopBtn.setImageResource(R.drawable.loop);
        else loopBtn.setImageResource(R.drawable.noloop);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A player that is still playing is kept on purpose, so music goes on after the screen is
        // destroyed and the next onCreate picks it up. This screen's ticks stop either way, and
        // the next onCreate starts its own.
        timeHandler.removeCallbacks(runnable);
        if(mediaPlayer!=null&&!mediaPlayer.isPlaying()) {
            mediaPlayer.release();
            mediaPlayer=null;
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // A second press within 2000 ms exits: it releases the player and finishes every activity
        // in the task. Otherwise a hint toast is shown. time is updated on every press, so the
        // window counts from the latest one. Example: presses at 10000 and 11500 exit, because
        // 11500 is less than 12000.
        if (time + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            timeHandler.removeCallbacks(runnable);
            mediaPlayer.release();
            mediaPlayer = null;
            ActivityCompat.finishAffinity(OfflineActivity.this);
        } else {
            Toast.makeText(OfflineActivity.this, getResources().getString(R.string.clickToExit), Toast.LENGTH_SHORT).show();
        }
        time = System.currentTimeMillis();
    }
    @Override
    protected void onStop() {
        // When the screen leaves the foreground with a player present, this gives the notification
        // helper the application context and posts the current title and play state.
        if(mediaPlayer!=null) {
            isNotification=true;
            notificationGenerator.contex = getApplicationContext();
            notificationGenerator.playerNotification(getApplicationContext(), titre.getText().toString(), mediaPlayer.isPlaying());
        }
        super.onStop();
    }
    /**
     * Copies the player position to the seek bar and the time text. While playing, it re-posts
     * itself every 1000 ms; removing the old runnable first keeps only one tick pending. Once
     * paused, no tick is posted, so every path that starts playback calls playCycle again.
     */
    public void playCycle(){
        if(mediaPlayer != null) {
            timeLine.setProgress(mediaPlayer.getCurrentPosition());
            currentDurationTxt.setText(getTime(timeLine.getProgress()));
            if (mediaPlayer.isPlaying()) {
                timeHandler.removeCallbacks(runnable);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        playCycle();
                    }
                };
                timeHandler.postDelayed(runnable, 1000);
            }
        }
    }

    /**
     * Toggles between pause and start and updates the icon to match. With no tracks listed, it
     * only shows a toast.
     */
    public void playAndPause(View v) {
        if(list_itemsSearch.size()!=0&&list_itemsSearch!=null) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playing.setImageResource(R.drawable.play);

            }else{
                if(mediaPlayer!=null){
                    mediaPlayer.start();
                    playing.setImageResource(R.drawable.pause);
                    playCycle();
                }else{
                    if (!list_itemsSearch.isEmpty()) {
                        preparePlayer(list_itemsSearch.get(currentSong).url);
                    }
                }
            }
        }else{
            Toast.makeText(this, getResources().getString(R.string.noTrackToPlay), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Steps back with wrap-around. Example: from index 0 in a list of 4, it goes to 3.
     */
    public void previous(View v){
        if(list_itemsSearch.size()!=0&&list_itemsSearch!=null) {
            currentSong--;
            if (currentSong < 0) {
                currentSong = list_itemsSearch.size() - 1;
            }
            if (!list_itemsSearch.isEmpty()) {
                preparePlayer(list_itemsSearch.get(currentSong).url);
            }
        }
    }
    /**
     * Steps forward with wrap-around. Example: from index 3 in a list of 4, it goes to 0.
     */
    public void next(View v){
        if(list_itemsSearch.size()!=0&&list_itemsSearch!=null) {
            currentSong++;
            if (currentSong == list_itemsSearch.size()) {
                currentSong = 0;
            }
            if (!list_itemsSearch.isEmpty()) {
                preparePlayer(list_itemsSearch.get(currentSong).url);
            }
        }
    }
    /**
     * Flips the static loop flag, which onCompletion reads; it does nothing when no tracks are
     * listed.
     */
    public void loop(View v){
        if(list_itemsSearch.size()!=0&&list_itemsSearch!=null) {
            looping = !looping;
            if (looping) loopBtn.setImageResource(R.drawable.loop);
            else loopBtn.setImageResource(R.drawable.noloop);
        }
    }
    /**
     * Stops playback, shows the play icon and moves currentSong back one, wrapping from 0 to the
     * last index.
     */
    public void stop(View v){
        if(mediaPlayer!=null&&list_itemsSearch.size()!=0&&list_itemsSearch!=null) {
            mediaPlayer.stop();
            playing.setImageResource(R.drawable.play);
            currentSong--;
            if (currentSong < 0) {
                currentSong = list_itemsSearch.size() - 1;
            }
        }
    }
    /**
     * Keeps a reference to the list it is given, not a copy of it. Filtering list_itemsSearch in
     * place and then calling notifyDataSetChanged therefore updates the rows. Each row is inflated
     * fresh, with no view reuse.
     */
    class MyGaleryAdapter extends BaseAdapter {
        ArrayList<list_Item> Items=new ArrayList<list_Item>();


        MyGaleryAdapter(ArrayList<list_Item> list){
            Items=list;
        }
        @Override
        public int getCount() {
            return Items.size();
        }

        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView=getLayoutInflater().inflate(R.layout.playlist_item, null);
            TextView txtName =rowView.findViewById(R.id.trackName);
            txtName.setText(Items.get(position).name);

            return rowView;
        }
    }
    /**
     * Pairs a file path, used as the player's data source, with the display name shown and
     * searched.
     */
    public class list_Item {
        String url, name;
        list_Item( String url, String name){
            this.url=url;
            this.name=name;
        }
    }
    /**
     * Static so the notification handlers can call it. It creates a player if none exists. reset
     * returns the player to idle so that a new source can be set whatever its state, and prepare
     * blocks until the source is ready.
     */
    private static void preparePlayer(String url){
        controlsView.setVisibility(View.VISIBLE);
        if(mediaPlayer==null)mediaPlayer= new MediaPlayer();
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
        } catch (IOException ignored) {}
    }
    private void checkPermission() {
        // When access is missing, API 23 and above request it with code 123, which
        // onRequestPermissionsResult matches; below that, nothing is requested here. When access
        // is granted, the songs are loaded and the empty text shows only if no track was found.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            }
        } else{
            loadDownloadedSongs();
            if (!list_itemsSearch.isEmpty()) {
                emptyTxt.setVisibility(View.GONE);
            } else {
                emptyTxt.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 123:
                // On a grant, loads the songs and refreshes the adapter and the empty text, since
                // onCreate ran with empty lists.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadDownloadedSongs();
                    myAdapter.notifyDataSetChanged();
                    emptyTxt.setVisibility(list_itemsSearch.isEmpty() ? View.VISIBLE : View.GONE);
                } else {

                    Toast.makeText(this, getResources().getString(R.string.permissionD), Toast.LENGTH_SHORT).show();
                    // A denial asks again straight away, so the prompt repeats until access is
                    // granted, unless the user chose never to be asked again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE))
                        checkPermission();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    // Only music files in the app's folder inside Downloads
    private void loadDownloadedSongs() {
        // Both lists are cleared first, so repeated calls do not duplicate tracks.
        list_items.clear();
        list_itemsSearch.clear();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Keeps rows flagged as music whose path starts with the folder path. LIKE with a trailing
        // % is a prefix match, so files in subfolders are included too.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DATA +
                " LIKE '" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/Dubstep Gutter/" + "%'";
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // DISPLAY_NAME is the file name shown in the list; DATA is the absolute path
                    // handed to the player.
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String m_url= cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    list_items.add(new list_Item(m_url, name));
                    // Separate but equal items go into each list, so the two lists start out the
                    // same.
                    list_itemsSearch.add(new list_Item(m_url, name));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
    /**
     * Formats milliseconds as mm:ss, dropping partial seconds. Example: 125000 ms gives 125 s,
     * then 2 min 5 s, which is 02:05. Minutes are not capped, so 6000000 ms gives 100:00.
     */
    private String getTime(int milliSecond){
        int second =milliSecond/1000;
        int minutes=second/60;
        second=second%60;
        String minutesStr = String.valueOf(minutes);
        String secondsStr = String.valueOf(second);
        if(minutes<10){
            minutesStr = "0"+minutes;
        }
        if(second<10){
            secondsStr = "0"+second;
        }
        return minutesStr+":"+secondsStr;
    }

    /**
     * Case-sensitive substring match on the display name, so an empty word matches every track.
     * list_itemsSearch is rebuilt in place so the adapter sees the change. If currentSong falls
     * outside the shorter list, it is reset to 0, and the loaded track keeps playing. With no
     * tracks loaded, only a toast is shown.
     */
    public void search(String word){
        if(!list_items.isEmpty()){
            list_itemsSearch.clear();
            for(int i=0;i<list_items.size();i++){
                if(list_items.get(i).name.contains(word)){
                    list_itemsSearch.add(list_items.get(i));
                }
            }
            myAdapter.notifyDataSetChanged();
            if (currentSong >= list_itemsSearch.size()) {
                currentSong = 0;
            }
        } else{
            Toast.makeText(this, getResources().getString(R.string.listEmpty), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Toggles play and pause and reposts the notification with the new state. It passes null as
     * the context and relies on the helper having been given one in onStop.
     */
    public static void playFromNotification() {
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            playing.setImageResource(R.drawable.play);
            notificationGenerator.playerNotification(null, titre.getText().toString(),false);
        }else{
            mediaPlayer.start();
            playing.setImageResource(R.drawable.pause);
            notificationGenerator.playerNotification(null,titre.getText().toString(),true);
        }
    }
    /**
     * Same wrap-around as next, but it returns early on an empty list and reposts the notification
     * with the new track name.
     */
    public static void nextFromNotification() {
        if (list_itemsSearch.isEmpty()) return;
        currentSong++;
        if (currentSong == list_itemsSearch.size()) {
            currentSong = 0;
        }

        preparePlayer(list_itemsSearch.get(currentSong).url);
        notificationGenerator.playerNotification(null, list_itemsSearch.get(currentSong).name,true);
    }
    public static void previousFromNotification() {
        // Same wrap-around as previous, with the same empty-list guard and notification update.
        if (list_itemsSearch.isEmpty()) return;
        currentSong--;
        if (currentSong < 0) {
            currentSong = list_itemsSearch.size() - 1;
        }

        preparePlayer(list_itemsSearch.get(currentSong).url);
        notificationGenerator.playerNotification(null, list_itemsSearch.get(currentSong).name,true);
    }

}
