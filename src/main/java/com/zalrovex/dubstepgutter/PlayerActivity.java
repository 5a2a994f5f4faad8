package com.zalrovex.dubstepgutter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrovex.dubstepgutter.notifications.Download_Manager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Random;

/**
 * Player screen: tracks arrive as children of the "DubstepGutter" node, and one MediaPlayer is
 * reused for all of them. currentSong indexes music and list_items together, so both lists must
 * always hold the same tracks in the same order.
 */
public class PlayerActivity extends AppCompatActivity {
    //Çã Object qui permet de jouer l'audio Çã
    MediaPlayer mediaPlayer;
    //Çã Non du fichier Çã
    String nameOfFile;
    //Çã Id de la chanson Çã
    int currentSong = 0;
    //Çã Pour savoir si le MediAplayer est prêt Çã
    boolean isPrepared = false;
    //Çã Permet au programme de ne pas charger toujours la playliste Çã
    public static boolean ONCE = true;
    //Çã Un barre de progression Çã
    ProgressBar loadingMusic;
    //Çã Spécifier si la chansosn est en mode lecture continue Çã
    boolean isHiding = false;
    boolean looping = false;
    //Çã Une vue commune Çã
    LinearLayout controlsView;
    //Çã Une autre vue Çã
    private RelativeLayout allView;
    //Çã Permet de savoir le timer pour afficher les pub Çã
    int timerAds = 0;
    //Çã Representent les boutons Çã
    ImageView playing, loopBtn;
    //Çã Utilisé pour être deviner le temps courant d'une chanson Çã
    TextView currentDurationTxt;
    //Çã Utilisé pour être deviner la durée d'une chanson Çã
    TextView durationTxt;
    //Çã La barre de chargement Çã
    RelativeLayout loadAudio;
    /**
     * Posts runnable about once a second; runnable keeps the last tick so it can be cancelled.
     */
    Handler timeHandler;
    Runnable runnable;
    int progress;
    //Çã Utiliser pour afficher une repésentation imagée Çã
    ImageView img;
    //TextView qui represente le titre de la chanson en cour Çã
    TextView titre;
    //Çã la seekBar du MediAplayer Çã
    SeekBar timeLine;
    AlertDialog dialogA;
    //Çã ArrayList pour stocker les liens des music et nom des musiqes Çã
    private ArrayList<String> music;
    private InterstitialAd interstitialAd;
    private AdView mAdView;
    private ChildEventListener playlistListener;

    //Çã class qui representent un item dans la playlist Çã
    public class list_Item
    {
        String url;
        String name;
        list_Item(String name , String url)
        {
            this.name = name;
            this.url = url;
        }
    }
    /**
     * list_items is the visible list and may be filtered; the adapter shows it directly.
     * full_list_items keeps every received track so search can rebuild the visible list from it.
     */
    ArrayList<list_Item> list_items, full_list_items;

    //Çã class semblable à un Adapter qui permet de gérer le contenu du ListView Çã
    class MyGaleryAdapter extends BaseAdapter
    {
        ArrayList<list_Item> Items = new ArrayList<>();
        MyGaleryAdapter(ArrayList<list_Item> Item)
        {
            this.Items = Item;
        }

        @Override
        public int getCount() {
            return Items.size();
        }

        @Override
        public String getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = getLayoutInflater().inflate(R.layout.playlist_item, null);
            TextView trackName = view.findViewById(R.id.trackName);
            trackName.setText(Items.get(i).name);
            return view;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        img = findViewById(R.id.imgArtist);
        changeWallpaper();
        //Çã Initialisation des pub Çã
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        loadBanner();
        loadInterstitial();

        //Çã Recuperation des Ressources Ç
        loadingMusic = findViewById(R.id.loadingMusic);
        ImageView loadingBackground = findViewById(R.id.imgArtist);
        loopBtn = findViewById(R.id.loopBtn);
        loadAudio = findViewById(R.id.loadingTheAudio);
        currentDurationTxt = findViewById(R.id.cureentDurationTxt);
        durationTxt = findViewById(R.id.durationTxt);
        allView = findViewById(R.id.allView);
        allView.setVisibility(View.VISIBLE);
        controlsView = findViewById(R.id.controlsView);
        controlsView.setVisibility(View.VISIBLE);
        //Çã Clique sur l'image Çã
        loadingBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(controlsView.getVisibility() == View.GONE)
                    controlsView.setVisibility(View.VISIBLE);
                else
                    controlsView.setVisibility(View.GONE);
            }
        });
        playing = findViewById(R.id.playing);
        titre = findViewById(R.id.titre);
        timeLine = findViewById(R.id.timeBar);
        timeHandler = new Handler();
        final ListView playList = findViewById(R.id.playlist);
        mediaPlayer = new MediaPlayer();
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("DubstepGutter");
        ONCE = true;
        music = new ArrayList<String>();
        list_items = new ArrayList<>();
        full_list_items = new ArrayList<>();
        final MyGaleryAdapter myAdapter = new MyGaleryAdapter(list_items);

        playList.setAdapter(myAdapter);
        //Çã Donne la possibilité de détecter une déscription dans la base de donner et cela en fonction de l'évènnement déscrit Çã
        mDatabase.addChildEventListener(playlistListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String url = dataSnapshot.getValue(String.class);
                String name = dataSnapshot.getKey();
                music.add(url);
                list_items.add(new list_Item(name, url));
                full_list_items.add(new list_Item(name, url));
                myAdapter.notifyDataSetChanged();

                // The first track to arrive starts playback of currentSong in the background and
                // hides the spinner. Clearing ONCE stops later arrivals, and onResume, from
                // starting it again.
                if(ONCE){
                    if(music.size() != 0&&music != null){
                        loadingMusic.setVisibility(View.GONE);
                        ONCE = false;
                        try{
                            //Çã Lancer le Thread et la tache precharge Çã
                            loadAudio.setVisibility(View.VISIBLE);
                            prepareAudio task  = new prepareAudio();
                            task.link = music.get(currentSong);
                            task.execute();
                        }catch(Exception e){
                            Toast.makeText(PlayerActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) { }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
        timeLine.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(!music.isEmpty())
                {
                    if(isPrepared && mediaPlayer.isPlaying()){
                        progress = i;
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(isPrepared && mediaPlayer.isPlaying())
                    mediaPlayer.seekTo(progress);
                timeLine.setProgress(progress);
            }
        });
        //Çã Cette fonction s'assure de remettre le curseur de la timeLine dans la bonne position Çã
        //Çã Specifier ce qui va se passer si le MediaPlayer termine Ç
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A search that matched nothing leaves no track to go on to.
                if(music.isEmpty())
                    return;
                // In loop mode currentSong stays the same, so the same track is prepared again.
                // Otherwise it advances and wraps after the last index: with 5 tracks, 4 becomes
                // 5, which wraps to 0.
                if(!looping){
                    currentSong++;
                    if(currentSong == music.size())
                        currentSong = 0;
                }
                //Çã lancer le Thread Çã
                loadAudio.setVisibility(View.VISIBLE);
                prepareAudio task  = new prepareAudio();
                task.link = music.get(currentSong);
                task.execute();
            }
        });
        //Çã Cette methode indique a l'utilisateur que son Audio vien d'etre charger Çã
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                isPrepared = true;
                // The bar maximum is the duration in milliseconds, so the bar progress and
                // getCurrentPosition share units.
                timeLine.setMax(mediaPlayer.getDuration());
                // The title comes from list_items at the same index used to pick the URL from
                // music.
                titre.setText(getResources().getString(R.string.playingNow)+" "+list_items.get(currentSong).name);
                durationTxt.setText(getTime(timeLine.getMax()));
                mediaPlayer.start();
                playing.setImageResource(R.drawable.pause);
                playCycle();
                loadAudio.setVisibility(View.GONE);
            }
        });
        //Çã Cette methode permet d"effectuer un fonction à chaque fois que l'on clique sur une chansson Çã
        playList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Shows the ad only if it has already loaded, then starts loading a fresh one for
                // the next trigger.
                if(interstitialAd.isLoaded())
                    interstitialAd.show();
                loadInterstitial();
                currentSong = i;
                loadAudio.setVisibility(View.VISIBLE);
                prepareAudio task  = new prepareAudio();
                task.link = music.get(currentSong);
                task.execute();
            }
        });
    }

    private void loadBanner()
    {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * The index is 0, 1 or 2. If images has no entry at that index, index 0 is used instead.
     */
    private void changeWallpaper()
    {
        final int Item_To_Collect= 3;
        Random generator = new Random();
        int curentIMG = generator.nextInt(Item_To_Collect);
        wallpapers images = new wallpapers();
        if(curentIMG<images.images.length){
            img.setImageResource(images.images[curentIMG]);
        }else{
            curentIMG = 0;
            img.setImageResource(images.images[curentIMG]);
        }
    }

    /**
     * Each call replaces interstitialAd with a new instance, so an ad that loaded but was never
     * shown is dropped.
     */
    private void loadInterstitial( )
    {
        //Ç Setting up the interstitialAd Ç
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        //Çã Loading the interstitialAd
        AdRequest adrequ = new AdRequest.Builder().build();
        interstitialAd.loadAd(adrequ);
    }
    //Çã Inflation du menu Ç
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_menu,menu);
        //Çã Ajouter la searchViewBar dans la toolbar Ç
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        //Çã Setting à real time search Ç
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                search(s);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                search(s);
                return false;
            }
        });

        return true;
    }
    //Çã Gestion des evenements sur les item de la toolBar Ç
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.allview:
                if(isHiding){
                    item.setIcon(R.drawable.ic_visible);
                    allView.setVisibility(View.VISIBLE);
                }
                else{
                    item.setIcon(R.drawable.ic_gone);
                    allView.setVisibility(View.GONE);
                }
                // isHiding holds the new state after each tap: true means allView is hidden and
                // the icon is ic_gone.
                isHiding = !isHiding;
                return true;
            case R.id.download:
                if(music!=null && music.size() != 0){
                    if(interstitialAd.isLoaded())
                        interstitialAd.show();
                    loadInterstitial();
                    // The file is named after the current track's database key with ".mp3" added.
                    nameOfFile = list_items.get(currentSong).name+".mp3";
                    Download_Manager downloader = new Download_Manager(this,music.get(currentSong),nameOfFile);
                    downloader.execute();
                }
                else{
                    Toast.makeText(this,getResources().getString(R.string.listEmpty),Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.share:
                Intent intent =new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id=com.zalrovex.dubstepgutter"+getResources().getString(R.string.suggestion));
                try{
                    startActivity(Intent.createChooser(intent,getResources().getString(R.string.shareusing)));
                }catch(ActivityNotFoundException e){
                    Toast.makeText(PlayerActivity.this,getResources().getString(R.string.errorsharing),Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.message:
                //Çã initiating the Builder for showing the popup... Ç
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                //Çã Inflating the view that will be shown on the popup Ç
                View customView = getLayoutInflater().inflate(R.layout.message_dialog, null);
                b.setView(customView);
                dialogA = b.create();
                final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                Button sndBtn = customView.findViewById(R.id.btnSend);
                final EditText userNameText = customView.findViewById(R.id.username);
                final EditText messageText = customView.findViewById(R.id.message);
                sndBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(userNameText.getText().toString().isEmpty()){
                            userNameText.setError(getResources().getString(R.string.putName));
                        }else if(messageText.getText().toString().isEmpty()){
                            messageText.setError(getResources().getString(R.string.putMessage));
                        }else{
                            Random Rangenerator = new Random();
                            // nextInt covers the whole int range, so the key can read like
                            // "Message-42". The random suffix lets one user name hold several
                            // messages under separate keys.
                            int curentID = Rangenerator.nextInt();
                            // Keys can't hold . # $ [ ], and / would nest the message deeper.
                            mDatabase.child("0000-userDubstepGutterMessages").child(userNameText.getText().toString().replaceAll("[.#$\\[\\]/]", "_")).child("Message"+curentID).setValue(messageText.getText().toString());
                            dialogA.dismiss();
                            Toast.makeText(PlayerActivity.this,getResources().getString(R.string.sent),Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialogA.show();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        // Unlike the other start paths, this prepares on the calling thread, so the screen waits
        // while the stream is prepared.
        if(ONCE){
            if(music.size()!=0&&music != null){
                ONCE = false;
                loadingMusic.setVisibility(View.GONE);
                preparePlayer(music.get(currentSong));
            }
            else
                loadingMusic.setVisibility(View.VISIBLE);

        }
        super.onResume();
    }
    @Override
    protected void onDestroy()
    {
        // A new screen, after a rotation for example, starts its own listener and player.
        FirebaseDatabase.getInstance().getReference().child("DubstepGutter").removeEventListener(playlistListener);
        if(mediaPlayer != null){
            timeHandler.removeCallbacks(runnable);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed()
    {
        //Çã Avant de sortir faudrais peut etre libérer la music Ç
        if(mediaPlayer != null){
            timeHandler.removeCallbacks(runnable);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Finishes every activity in this task, not only this one.
        ActivityCompat.finishAffinity(PlayerActivity.this);
    }

    /**
     * A paused player resumes from its current position without being prepared again.
     */
    public void playAndPause(View v)
    {
        if(music.size()!=0&&music != null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                playing.setImageResource(R.drawable.play);
            }else{
                if(mediaPlayer != null){
                    mediaPlayer.start();
                    playing.setImageResource(R.drawable.pause);
                    playCycle();
                }else{
                    //Çã Lancer le Thread Çã
                    loadAudio.setVisibility(View.VISIBLE);
                    prepareAudio task  = new prepareAudio();
                    task.link = music.get(currentSong);
                    task.execute();
                }
            }
        }
        else
            Toast.makeText(this,getResources().getString(R.string.noTrackToPlay),Toast.LENGTH_SHORT).show();
    }

    public void previous(View v)
    {
        if(music.size()!=0&&music != null){
            // Wraps to the last index: with 5 tracks, 0 becomes -1, which wraps to 4.
            currentSong--;
            if(currentSong<0)
                currentSong = music.size()-1;
            //Çã Lancer le Thread Çã
            loadAudio.setVisibility(View.VISIBLE);
            prepareAudio task  = new prepareAudio();
            task.link = music.get(currentSong);
            task.execute();
        }

        else
            Toast.makeText(this,getResources().getString(R.string.noTrackToPlay),Toast.LENGTH_SHORT).show();

    }

    public void next(View v)
    {
        if(music.size()!=0&&music != null){
            // Wraps to the first index after the last one.
            currentSong++;
            if(currentSong == music.size())
                currentSong = 0;
            //Çã Lancer le Thread Çã
            loadAudio.setVisibility(View.VISIBLE);
            prepareAudio thread  = new prepareAudio();
            thread.link = music.get(currentSong);
            thread.execute();
        }

        else
            Toast.makeText(this,getResources().getString(R.string.noTrackToPlay),Toast.LENGTH_SHORT).show();
    }

    public void loop(View v){
        if(music.size()!=0&&music != null){
            // Only flips the flag and its icon; onCompletion reads the flag when the track ends.
            looping = !looping;
            if(looping){
                loopBtn.setImageResource(R.drawable.loop);
            }
            else{
                loopBtn.setImageResource(R.drawable.noloop);
            }
        }
    }

    public void stop(View v){
        if(mediaPlayer != null&&music.size()!=0&&music != null){
            // After stop(), the player must be prepared again before it can play.
            mediaPlayer.stop();
            playing.setImageResource(R.drawable.play);
            currentSong--;
            if(currentSong<0)
                currentSong = music.size()-1;
        }
    }

    /**
     * Turns milliseconds into "mm:ss", or into "hh:mm:ss" when hours is nonzero. For example,
     * 125000 ms is 125 s, which gives "02:05", and 3725000 ms gives "01:02:05".
     */
    private String getTime(int Mill)
    {
        int seconds, minutes, hours;
        String resultat;
        seconds = Mill/1000;
        hours = seconds/3600;
        minutes = (seconds%3600)/60;
        seconds = seconds%60;
        String hs = String.valueOf(hours);
        String ms = String.valueOf(minutes);
        String ss = String.valueOf(seconds);
        if(hours<10)
            hs = "0"+hours;
        if(minutes<10)
            ms = "0"+minutes;
        if(seconds<10)
            ss = "0"+seconds;
        // This also checks the current track's duration, so on a track of an hour or more every
        // time shows hours. For example, 65000 ms on a 90-minute track gives "00:01:05". It reads
        // mediaPlayer, so the player must be non-null here.
        if(hours == 0 && (mediaPlayer.getDuration()/1000) < 3600)
            resultat = ms+":"+ss;
        else
            resultat =hs+":"+ms+":"+ss;
        return resultat;
    }

    //Çã Met à jour la timeLine chaque seconde et gère l'affichage des pub Çã
    public void playCycle()
    {
        timeLine.setProgress(mediaPlayer.getCurrentPosition());
        currentDurationTxt.setText(getTime(timeLine.getProgress()));
        if(mediaPlayer.isPlaying()){
            timeHandler.removeCallbacks(runnable);
            runnable = new Runnable() {
                @Override
                public void run() {
                    // The next tick is scheduled before the ad work, so the one-second rhythm
                    // continues whatever the ad calls do.
                    playCycle();
                    timerAds++;
                    // Ticks happen only during playback, so 45 ticks is about 45 seconds of
                    // listening. After that the counter restarts at 0 and the ads refresh.
                    if(timerAds == 45){
                        timerAds = 0;
                        loadBanner();
                        if(interstitialAd.isLoaded())
                            interstitialAd.show();
                    }
                    loadInterstitial();
                }
            };
            timeHandler.postDelayed(runnable,1000);
        }
    }

    /**
     * reset() returns a used player to the idle state so setDataSource accepts a new URL.
     * prepare() blocks until the stream is ready, which is why most callers run this through
     * prepareAudio. Any exception is swallowed, and isPrepared then stays false.
     */
    private void preparePlayer(String url)
    {
        isPrepared = false;
        // Views may only be touched on the main thread, and prepareAudio calls this from a worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlsView.setVisibility(View.VISIBLE);
            }
        });
        if(mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //Çã Set up the datasource... Ç
        try{
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
        }catch(Exception e){}
    }

    //Çã Cette classe permet de faire passer les taches lourdes en "background" Çã
    public class prepareAudio extends AsyncTask<String, String, String> {
        public String link;
        @Override
        protected String doInBackground(String... strings)
        {
            preparePlayer(link);
            return null;
        }
    }

    /**
     * Rebuilds music and list_items together from full_list_items so their indexes stay aligned.
     * The match is a case-sensitive substring test, and an empty query keeps every track.
     */
    public void search(String text)
    {
        if(!full_list_items.isEmpty()){
            music.clear();
            list_items.clear();
            for(int i=0; i<full_list_items.size(); i++ ) {
                if(full_list_items.get(i).name.contains(text)){
                    list_items.add(full_list_items.get(i));
                    music.add(full_list_items.get(i).url);
                }
            }
            ((BaseAdapter) ((ListView) findViewById(R.id.playlist)).getAdapter()).notifyDataSetChanged();
            if(currentSong >= music.size())
                currentSong = 0;
        }else{
            Toast.makeText(this,getResources().getString(R.string.listEmpty),Toast.LENGTH_SHORT).show();
        }
    }
}
