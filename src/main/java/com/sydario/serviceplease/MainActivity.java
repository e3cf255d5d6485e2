/*
 * Main screen for ringing other devices that run the app on the same network, and for being rung
 * by them. onCreate builds the views and binds to CommunicationService. Once the service is ready,
 * this activity becomes its peer listener and shows the peers it discovers as checkboxes. Holding
 * a finger on an opaque part of the bell rings the checked peers, and lifting it stops them.
 * Callbacks from the service are posted to the main looper, where they rebuild the list or start
 * and stop the looping sound, vibration, wake lock and flashing. Repeating handler loops keep
 * running only while _animate, _flashingDeviceNames or _flashingMessage and the service's calling
 * or ringing state allow.
 */
package com.sydario.serviceplease;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydario.serviceplease.model.PeerDevice;
import com.sydario.serviceplease.service.AutoStart;
import com.sydario.serviceplease.service.CommunicationService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.acra.ACRA;

/**
 * Implements the service's peer listener, so the service pushes peer-list changes and ring start
 * and stop events here once setListener has been called.
 */
public class MainActivity extends Activity implements CommunicationService.IPeerListener {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; many paths check it for null
     * before using it.
     */
    protected CommunicationService _service;
    /**
     * Key of the custom field that carries the user's problem text on a bug report; it is added
     * just before sending and removed right after.
     */
    public static final String BugDescriptionKey = "ProblemDescription";
    protected static final String TAG = "MainActivity";
    /**
     * Bitmap shown in the bell view, used to test whether a touch landed on an opaque pixel.
     */
    protected Bitmap _bellBitmap;
    private ImageView _imgBell;
    private Animation _rotateTo, _rotateBack;
    /**
     * _animate decides whether the rotate-back animation restarts the rotate-to animation, so
     * clearing it ends the swing after the current cycle; the two flashing flags stop a second
     * repeating loop from being scheduled.
     */
    private boolean _animate, _flashingDeviceNames, _flashingMessage;
    protected boolean _deviceTextColorToggled;
    private TextView _messageTextView;
    /**
     * Static, so a single looping ring player is shared by every instance of this activity;
     * stopAudio releases it.
     */
    private static MediaPlayer _mediaPlayer;
    /**
     * Maps a sound index (a dialog position, the stored preference or a peer's sound id) to a raw
     * audio resource.
     */
    private HashMap<Integer, Integer> _soundMap;
    protected MediaPlayer _selectedSoundPlayer;
    /**
     * Choice pending in the sound dialog; it is saved only when the user presses OK.
     */
    private int _selectedSoundId;
    /**
     * Static like the ring player, so a new instance can cancel a vibration that an earlier one
     * started.
     */
    private static VibrationTask _vibrationTask;
    private EditText _nameTextBox;
    private ImageButton _refreshButton;
    private LinearLayout _statusLayout;
    private LinearLayout _deviceHeaderLayout;
    private TextView _deviceHeader;
    private LinearLayout _deviceListLayout;

    /**
     * Size of the last list shown, compared with each new list to notice peers disappearing.
     */
    private int _peerCount;
    /**
     * Held only while a ring from a peer is in progress.
     */
    protected PowerManager.WakeLock _wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Validates the stored sound id before anything reads it to play a sound.
        setupSound();

        // Runs after setContentView because it looks up the bell view and reads its drawable.
        setupBellAnimation();

        setupNameEditor();

        makeActionOverflowMenuShown();

        //keep the screen on and show the window over the keyguard
        Window window = getWindow();
        // These flags let a ring wake the device and show this screen over the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON     // Keep the screen on while visible
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED          // Allow the window to be rendered when locked
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON            // Turn screen on when window is visible
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);        // Dismiss the keyguard

        _refreshButton = (ImageButton)findViewById(R.id.refreshButton);
        // A manual refresh always starts a new search, even when peers are already known.
        _refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Refresh button was clicked.");
                startSearch(true);
            }
        });

        _messageTextView = (TextView)findViewById(R.id.messageTextView);
        _statusLayout = (LinearLayout)findViewById(R.id.statusLayout);
        _deviceHeaderLayout = (LinearLayout)findViewById(R.id.deviceHeaderLayout);
        _deviceHeader = (TextView)findViewById(R.id.deviceHeader);
        _deviceListLayout = (LinearLayout)findViewById(R.id.deviceListLayout);


        // BIND_AUTO_CREATE creates the service if it does not exist; the rest of the setup
        // continues in the connection callback once the binder arrives.
        bindService(new Intent(this, CommunicationService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Uses reflection to set the hidden sHasPermanentMenuKey field to false on this context's
     * ViewConfiguration. Any failure, such as the field not existing, is only logged, and the menu
     * then behaves as the platform decides.
     */
    private void makeActionOverflowMenuShown() {
        //devices with a permanent menu key don't show the overflow icon,
        //so force it to be shown.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
    }

    private void setupNameEditor() {
        _nameTextBox = (EditText)findViewById(R.id.nameTextBox);
        String ownerName = AppPrefs.getOwnerName(this);
        _nameTextBox.setText(ownerName);
        // The stored name is set before the watcher is added, so loading it does not save it again
        // or broadcast it.
        _nameTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //any time name is changed, update the stored name
                AppPrefs.setOwnerName(editable.toString(), MainActivity.this);
                // Peers learn about the new name only while the service is bound; edits made
                // before that are just stored.
                if(_service != null)
                    _service.broadcastOwnerName();
            }
        });
    }

    /**
     * Registers three sounds at indices 0 to 2. A stored id outside that range, for example 5, is
     * reset to 0.
     */
    private void setupSound() {
        Log.d(TAG, "Loading sounds.");
        _soundMap = new HashMap<>();
        _soundMap.put(0, R.raw.evac_alarm);
        _soundMap.put(1, R.raw.alarm_clock);
        _soundMap.put(2, R.raw.siren_noise);

        int soundId = AppPrefs.getSoundId(this);
        if (soundId < 0 || soundId >= _soundMap.size())
        {
            Log.w(TAG, String.format("Sound id '%d' was out of range, resetting.", soundId));
            AppPrefs.setSoundId(0, this);
        }
    }

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected");
            CommunicationService.MyBinder b = (CommunicationService.MyBinder) iBinder;
            _service = b.getService();
            // Binding only creates the service, so AutoStart is asked to start it if it does not
            // report itself as started.
            if (!_service.isStarted()) {
                AutoStart.startCommunicationsService(MainActivity.this);
            }
            // The service may not be usable the moment the binder arrives, so listener
            // registration and the first search wait for the ready task.
            waitForServiceToBeReady();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            _service = null;
        }
    };

    /**
     * Runs ServiceReadyTask with a listener. On ready, it registers this activity for callbacks
     * and shows known peers or starts a search. On timeout it only logs, so no listener is set and
     * no search runs from here.
     */
    private void waitForServiceToBeReady() {
        AsyncTask task = new ServiceReadyTask(new ServiceReadyTask.ServiceReadyListener() {
            @Override
            public void onTimeout() {
                Log.e(TAG, "Failed to start communications service.");
            }

            @Override
            public void onReady() {
                _service.setListener(MainActivity.this);

                //done... we can now use the service
                Log.d(TAG, "Communications service is now ready.");
                startSearch(false);
            }
        }, this);

        startParallelAsyncTask(task);
    }

    /**
     * From Honeycomb on, execute() runs AsyncTasks one after another on a single shared thread.
     * The thread pool lets the ready wait and the long-running vibration task run at the same
     * time.
     */
    private void startParallelAsyncTask(AsyncTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Checks three things in turn: a bound service, a running service, and no search already in
     * progress. With forceRefresh false and, for example, 2 known peers, it just shows them with
     * the refresh button visible. With no known peers, or with a forced refresh, it hides the
     * refresh button, shows the status bar and searches.
     */
    private void startSearch(boolean forceRefresh) {
        if (_service == null) {
            Log.w(TAG, "Not starting search as service is not bound.");
            return;
        }

        boolean serviceRunning = ServiceHelper.isServiceRunning(CommunicationService.class, this);
        if (!serviceRunning)
        {
            Log.w(TAG, "Not starting search as service is not yet running.");
            return;
        }

        if (_service.isSearching()) {
            Log.w(TAG, "Not starting search as service is already searching.");
            return;
        }

        boolean startSearch = true;

        //only skip the search when peers are already known and no refresh was requested
        int peerCount = _service.getPeers().size();
        if(!forceRefresh && peerCount > 0)
            startSearch = false;

        _refreshButton.setVisibility(startSearch ? View.GONE : View.VISIBLE);
        _statusLayout.setVisibility(startSearch ? View.VISIBLE : View.GONE);
        _deviceHeaderLayout.setVisibility(View.VISIBLE);

        if(startSearch)
            discoverPeers();
        else
            DisplayPeerList(_service.getPeers());
    }

    /**
     * Starts discovery and schedules its stop 8000 ms later. The Handler binds to the calling
     * thread's looper, so the stop and the view changes run on that thread.
     */
    private void discoverPeers() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Finished search process.");
                _service.stopPeerDiscovery();
                _statusLayout.setVisibility(View.GONE);
                _refreshButton.setVisibility(View.VISIBLE);
            }
        }, 8000);
        _service.beginPeerDiscovery();
    }

    /**
     * Makes the bell swing back and forth: the end of rotate-to starts rotate-back, and the end of
     * rotate-back starts rotate-to again only while _animate is true.
     */
    private void setupBellAnimation() {
        _rotateTo = AnimationUtils.loadAnimation(this,R.anim.rotate_to);
        _rotateBack = AnimationUtils.loadAnimation(this,R.anim.rotate_back);

        Animation.AnimationListener rotateToAnimationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim1) {
            }

            @Override
            public void onAnimationRepeat(Animation anim1) {
            }

            @Override
            public void onAnimationEnd(Animation anim1) {
                _imgBell.startAnimation(_rotateBack);
            }
        };

        Animation.AnimationListener rotateBackAnimationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim1) {
            }

            @Override
            public void onAnimationRepeat(Animation anim1) {
            }

            @Override
            public void onAnimationEnd(Animation anim1) {
                if(_animate)
                    _imgBell.startAnimation(_rotateTo);
            }
        };

        _rotateTo.setAnimationListener(rotateToAnimationListener);
        _rotateBack.setAnimationListener(rotateBackAnimationListener);

        _imgBell = (ImageView) findViewById(R.id.imgBell);
        //get bitmap from image view
        BitmapDrawable d = (BitmapDrawable)_imgBell.getDrawable();
        _bellBitmap = d.getBitmap();
        Log.d(TAG, String.format("Bitmap dimensions are %d,%d", _bellBitmap.getWidth(), _bellBitmap.getHeight()));
        // Every path returns true so the view keeps receiving the rest of the gesture, including
        // the lift that ends a call.
        _imgBell.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent motionEvent) {
                int eventX = (int) motionEvent.getX();
                int eventY = (int) motionEvent.getY();
                Log.d(TAG, String.format("onTouch with event %d at %d,%d", motionEvent.getAction(), eventX, eventY));
                // A gesture that the system cancels ends a call just as a lift does.
                boolean released = motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL;

                if(_service == null)
                {
                    Log.d(TAG, "Service is not ready, ignoring touch event.");
                    return true;
                }

                // While a peer is ringing this device, a new call cannot be started.
                if(_service.weAreRinging())
                {
                    Log.d(TAG, "Ignoring bell touch event as we are already ringing.");
                    // A call begun before the ring came in still ends when the finger lifts.
                    if (released && _service.weAreCalling())
                        stopRingingPeers();
                    return true;
                }

                // A press starts a call only when the bell is not already swinging.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    if (!_animate) {
                        //get click coords on view
                        Matrix inverse = new Matrix();
                        ((ImageView) v).getImageMatrix().invert(inverse);
                        float[] touchPoint = new float[] {eventX, eventY};
                        // The inverse of the image matrix maps view coordinates into bitmap
                        // pixels, undoing scaling and offset. For example, with a 2x scale, a
                        // touch at (100, 60) maps to pixel (50, 30).
                        inverse.mapPoints(touchPoint);

                        //map coords to bitmap pixels
                        int bitmapX = (int) touchPoint[0];
                        int bitmapY = (int) touchPoint[1];
                        // Touches that land outside the bitmap, such as in the view's padding, are
                        // ignored.
                        if (bitmapX < 0 || bitmapX >= _bellBitmap.getWidth() || bitmapY < 0 || bitmapY >= _bellBitmap.getHeight()) {
                            return true;
                        }

                        //find the color of touched pixel
                        int pixel = _bellBitmap.getPixel(bitmapX , bitmapY);
                        Log.d(TAG, String.format("Color pressed was: %d, %s", pixel, Integer.toHexString(pixel)));

                        //ignore touches on transparent pixels
                        if(pixel == 0)
                            return true;

                        //make sure there is at least one device other than this
                        if(_service.getPeers().size() == 0) {
                            DialogHelper.ShowMessage(MainActivity.this,
                                    "No Devices",
                                    "You must install this app on at least one other device that is connected to the same Wifi network as this device before you can call for service.",
                                    R.string.ok,
                                    R.drawable.ic_launcher);
                            return true;
                        }

                        //make sure at least one peer is selected in the UI
                        if(getCheckedPeers().size() == 0) {
                            DialogHelper.ShowMessage(MainActivity.this,
                                    "No Devices Selected",
                                    "Please select one or more devices from the list to call for service.",
                                    R.string.ok,
                                    R.drawable.ic_launcher);
                            return true;
                        }

                        //make sure a name is entered
                        if(AppPrefs.getOwnerName(MainActivity.this).isEmpty()) {
                            DialogHelper.ShowMessage(MainActivity.this,
                                    "Name Required",
                                    "Please enter your name before you call for service.",
                                    R.string.ok,
                                    R.drawable.ic_launcher);
                            return true;
                        }

                        startRingingPeers();
                    }

                } else if (released) {
                    //when user releases hold on finger, stop animation
                    if (_service.weAreCalling())
                    {
                        stopBellAnimation();
                        stopRingingPeers();
                    }
                }

                return true;
            }
        });
    }

    private void startBellAnimation()
    {
        _animate = true;
        _imgBell.startAnimation(_rotateTo);
    }

    /**
     * Does not cancel the running animation; the current swing finishes and the rotate-back
     * listener stops restarting it.
     */
    private void stopBellAnimation()
    {
        _animate = false;
    }

    /**
     * Sends the stop to the peers checked at the moment of release.
     */
    protected void stopRingingPeers() {
        _service.stopRingingPeers(getCheckedPeers());
    }

    /**
     * The service call comes first, because the device-name flash loop keeps running only while
     * the service reports that we are calling.
     */
    protected void startRingingPeers()
    {
        _service.startRingingPeers(getCheckedPeers());
        startBellAnimation();
        flashDeviceNames();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Stops the search and removes this activity as listener, so the service does not call
        // back into a destroyed screen.
        if(_service != null) {
            _service.stopPeerDiscovery();
            _service.setListener(null);
        }
        unbindService(_serviceConnection);
        // A ring still playing ends with this screen; while the peer still calls, the next
        // screen rings again once it becomes the service's listener.
        onStopRinging(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        final int id = item.getItemId();

        // Returns true for the two items handled here; any other item goes to the default
        // handling.
        if (id == R.id.action_ringsound) {
            showRingSoundDialog();
            return true;
        }
        if (id == R.id.action_bugreport) {
            promptToSendBugReport();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for an optional description and sends it as an ACRA report built from a marker
     * exception. The custom field must be set before handleException and is removed afterwards, so
     * later reports do not carry it.
     */
    private void promptToSendBugReport() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter problem description (optional):");
        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String message = input.getText().toString();
                // An empty description is sent as "None entered." so the field always has text.
                if(message.length() == 0)
                    message = "None entered.";
                ACRA.getErrorReporter().putCustomData(BugDescriptionKey, message);
                ACRA.getErrorReporter().handleException(new RuntimeException(getString(R.string.bugReportIndicator)));
                Toast.makeText(MainActivity.this, "Bug report sent.", Toast.LENGTH_LONG).show();
                ACRA.getErrorReporter().removeCustomData(BugDescriptionKey);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Lets the user pick a ring sound. Each tap previews the sound and releases the previous
     * preview. OK stores the choice and broadcasts it to peers, while Cancel keeps the stored
     * sound. Both buttons stop the preview.
     */
    private void showRingSoundDialog() {
        _selectedSoundId = AppPrefs.getSoundId(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_ringsound_title);

        builder.setSingleChoiceItems(R.array.sound_array, _selectedSoundId, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                // item has the position in the array of our single selection
                // We play the sound they selected by using its position to
                // look up the sound resource with that ID.
                // Mind you, we are not changing the sound ID yet in case they hit cancel.
                _selectedSoundId = item;
                StopPlayingSelectedSound();
                // The dialog position is used directly as the key into _soundMap, so the sound
                // array's order has to match indices 0 to 2.
                _selectedSoundPlayer = MediaPlayer.create(MainActivity.this, _soundMap.get(_selectedSoundId));
                _selectedSoundPlayer.start();
            }
        });

        // Set the action buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                StopPlayingSelectedSound();
                // User clicked OK, so save the selected item as the desired sound..
                AppPrefs.setSoundId(_selectedSoundId, MainActivity.this);

                //tell any connected devices about this change
                if(_service != null)
                    _service.broadcastSoundId();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                StopPlayingSelectedSound();
                // User cancelled the dialog
                //just close window... do nothing
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stops and releases the preview player and clears the reference, so it is safe to call when
     * nothing is playing.
     */
    private void StopPlayingSelectedSound() {
        if (_selectedSoundPlayer != null)
        {
            _selectedSoundPlayer.stop();
            _selectedSoundPlayer.release();
            _selectedSoundPlayer = null;
        }
    }

    /**
     * The service may call this off the main thread, so the list is rebuilt on the main looper,
     * where views may be changed.
     */
    @Override
    public void onPeersChanged(final List<PeerDevice> peers) {
        Log.d(TAG, "onPeersChanged - new count is: " + peers.size());

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                DisplayPeerList(peers);
            }
        });
    }

    /**
     * Rebuilds the checkbox list from scratch. Each box starts checked unless its peer id is in
     * the stored comma-separated exclusion list; for example, with "a1,b2" stored, a peer with id
     * a1 is unchecked. Each box is labelled with the model, followed by the owner in parentheses
     * when the owner name is not empty.
     */
    private void DisplayPeerList(final List<PeerDevice> peers) {
        if(_peerCount != peers.size())
            Log.d(TAG, String.format(Locale.US, "Peer count changed from %d to %d.", _peerCount, peers.size()));

        _deviceHeader.setText("Found devices: " + peers.size());
        _deviceListLayout.removeAllViews();

        for (PeerDevice peer : peers) {
            CheckBox c = new CheckBox(this);

            String id = peer.getId();

            final Set<String> excludedDevices = new HashSet<>(Arrays.asList(AppPrefs.getExcludedDevices(this).split(",")));

            boolean checked = !excludedDevices.contains(id);

            c.setChecked(checked);

            c.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            c.setTextColor(Color.WHITE);

            String model = peer.getModel();

            String owner = peer.getOwner();
            if(!owner.isEmpty())
                owner = String.format(" (%s)", owner);

            c.setText(String.format("%s%s", model, owner));

            int deviceLeftPadding = 0;
            final int textVerticalOffset = 10;
            c.setPadding(deviceLeftPadding, textVerticalOffset, 0, textVerticalOffset);

            // The tag carries the PeerDevice that getCheckedPeers returns for this box.
            c.setTag(peer);

            // The listener is attached after setChecked, so setting the initial state does not
            // rewrite the exclusion list.
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    storeExcludedPeers();
                }
            });

            _deviceListLayout.addView(c);
        }

        // A shrinking list triggers a forced search; for example, going from 3 shown peers to 2
        // searches again. _peerCount is updated afterwards so the next call compares against this
        // list.
        if(_peerCount > peers.size())
            startSearch(true);

        _peerCount = peers.size();
    }

    /**
     * Stores the ids of the service's peers that have no checked box, each preceded by a comma.
     * For example, with peers a, b and c and only b unchecked, it stores ",b", which the split in
     * DisplayPeerList turns back into a set containing b.
     */
    protected void storeExcludedPeers() {

        List<PeerDevice> checkedPeers = new ArrayList<>(getCheckedPeers());
        String excluded = "";
        List<PeerDevice> peers = _service.getPeers();
        for(PeerDevice peer : peers) {
            if(!checkedPeers.contains(peer))
                excluded = String.format("%s,%s", excluded, peer.getId());
        }

        AppPrefs.setExcludedDevices(excluded, this);
    }

    /**
     * Relies on DisplayPeerList adding only CheckBoxes tagged with a PeerDevice to the list
     * layout.
     */
    private List<PeerDevice> getCheckedPeers() {
        List<PeerDevice> checkedPeers = new ArrayList<>();
        for(int i = 0; i < _deviceListLayout.getChildCount(); i++)
        {
            CheckBox c = (CheckBox)_deviceListLayout.getChildAt(i);
            if(c.isChecked())
                checkedPeers.add((PeerDevice) c.getTag());
        }
        return checkedPeers;
    }

    @Override
    public void onStartRinging(final PeerDevice fromPeer) {
        Log.d(TAG, "onStartRinging");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "onStartRinging - running on UI thread");
                if(_animate) {
                    stopBellAnimation();
                }

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
                // acquired; ON_AFTER_RELEASE keeps it on for a little while after the lock is
                // released.
                final int wakeLockFlags = PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP;
                // A ring that takes over from another one replaces its wake lock.
                if (_wakeLock != null && _wakeLock.isHeld()) {
                    _wakeLock.release();
                }
                _wakeLock = pm.newWakeLock(wakeLockFlags, "MyWakeLock");
                _wakeLock.acquire();

                // Plays the sound chosen by the caller, not the one stored on this device.
                startAudio(fromPeer.getSoundId());
                startVibrationTask();
                startRingAnimations(fromPeer.getOwner());
            }
        });
    }

    /**
     * An out-of-range id falls back to sound 0; for example, id 7 with three sounds plays sound 0.
     */
    private void startAudio(int soundId) {
        Log.d(TAG, "Starting audio.");
        if (soundId < 0 || soundId >= _soundMap.size())
            soundId = 0;
        // Any earlier player is released first so only one looping sound plays at a time.
        stopAudio();
        _mediaPlayer = MediaPlayer.create(this, _soundMap.get(soundId));
        _mediaPlayer.setLooping(true);
        _mediaPlayer.start();
    }

    private void stopAudio() {
        if (_mediaPlayer != null)
        {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    private void startRingAnimations(String callerName) {
        Log.d(TAG, "Starting ring animations.");
        startBellAnimation();
        displayMessageToFlash(callerName);
        flashMessage();
    }

    private void displayMessageToFlash(String callerName) {
        // The caller's owner name goes straight into the message.
        _messageTextView.setText(String.format("%s requires service, please!", callerName));
        _messageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * The flag stops a second 750 ms loop from being scheduled while one is running.
     */
    protected void flashDeviceNames() {
        if (!_flashingDeviceNames)
        {
            _flashingDeviceNames = true;
            scheduleDeviceNamesFlash();
        }
    }

    /**
     * Every 750 ms, toggles the text of checked boxes between red and white while we are calling.
     * When the call ends, the last pass sets every checked box back to white and clears the flag
     * instead of rescheduling.
     */
    protected void scheduleDeviceNamesFlash() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _deviceTextColorToggled = !_deviceTextColorToggled;

                int alertColor = getResources().getColor(R.drawable.red);
                int regularColor = getResources().getColor(R.drawable.white);

                for(int i = 0; i < _deviceListLayout.getChildCount(); i++)
                {
                    CheckBox c = (CheckBox)_deviceListLayout.getChildAt(i);
                    if(c.isChecked()) {
                        int color = _deviceTextColorToggled && _service.weAreCalling() ? alertColor : regularColor;
                        c.setTextColor(color);
                    }
                }
                if(_service.weAreCalling()) {
                    scheduleDeviceNamesFlash();
                }
                else {
                    _flashingDeviceNames = false;
                }
            }
        }, 750);
    }

    protected void flashMessage() {
        if (!_flashingMessage)
        {
            _flashingMessage = true;
            scheduleMessageFlash();
        }
    }

    /**
     * Every 750 ms, toggles the message between shown and hidden while a peer is ringing us; once
     * the ring ends, the message is hidden and the flag is cleared.
     */
    protected void scheduleMessageFlash() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_service.weAreRinging())
                {
                    int visibility = _messageTextView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                    _messageTextView.setVisibility(visibility);
                    scheduleMessageFlash();
                }
                else
                {
                    _messageTextView.setVisibility(View.GONE);
                    _flashingMessage = false;
                }
            }
        }, 750);
    }

    /**
     * Cancels any earlier vibration first, so only one vibration task runs.
     */
    protected void startVibrationTask() {
        Log.d(TAG, "Starting vibration.");
        stopVibrationTask();
        _vibrationTask = new VibrationTask(this);
        startParallelAsyncTask(_vibrationTask);
    }

    protected void stopVibrationTask() {
        if (_vibrationTask != null) {
            // cancel(true) also interrupts the task's thread if it is running.
            _vibrationTask.cancel(true);
            _vibrationTask = null;
        }
    }

    @Override
    public void onStopRinging(final PeerDevice fromPeer)
    {
        Log.d(TAG, "onStopRinging");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Audio, vibration, the wake lock and the bell are torn down only while the bell
                // is swinging. The flashing loops end on their own once the service stops
                // reporting the ring.
                if(_animate) {
                    if( _wakeLock != null && _wakeLock.isHeld()) {
                        _wakeLock.release();
                    }

                    stopAudio();
                    stopBellAnimation();
                    stopVibrationTask();
                }
            }
        });
    }
}
