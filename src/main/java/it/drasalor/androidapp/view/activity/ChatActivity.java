/*
 * Shows one conversation with the partner whose id arrives in the "partnerId" extra, and lets the
 * user send text or hold-to-record voice messages. onCreate resolves both profiles and wires the
 * views. onResume draws any cached messages and starts a timer that asks GetChatMessagesTask for a
 * refresh every UPDATE_TIME ms; its callback, SetChatMessagesTask, clears message notifications
 * and redraws through setData. Recording, the duration checks and preview playback share one audio
 * file path plus the mRecorder and mPlayer fields, which onPause releases along with the timer.
 */
package it.drasalor.androidapp.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.config.Config;
import it.drasalor.androidapp.controller.backendtask.GetChatMessagesTask;
import it.drasalor.androidapp.controller.backendtask.SendMessageTask;
import it.drasalor.androidapp.controller.backendtask.UploadVoiceMessageTask;
import it.drasalor.androidapp.controller.service.ChatService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.service.notification.NotificationService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.TextMessage;
import it.drasalor.androidapp.model.TimelineEntry;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.adapter.ChatAdapter;
import it.drasalor.androidapp.view.util.ChatMessageHelper;
import it.drasalor.androidapp.view.util.CircleTransform;
import it.drasalor.androidapp.view.util.Constants;
import it.drasalor.androidapp.view.util.RedirectToStartTask;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatActivity extends Activity {
	
	/**
	 * Built anew in each onResume and cancelled in onPause, because a cancelled Timer cannot
	 * schedule again.
	 */
	private Timer timer;
	/**
	 * Polling period in milliseconds, so 3000 means one refresh every three seconds while the
	 * screen is in front.
	 */
	public static int UPDATE_TIME = 3000;
	
	/**
	 * Length bounds in milliseconds, checked on release: a 600 ms take is under 1000 and only
	 * shows the hint toast, while anything over 300000 (five minutes) shows the too-long toast.
	 */
	public static long VOICE_MESSAGE_MIN_DURATION = 1000;
	public static long VOICE_MESSAGE_MAX_DURATION = 300000;
	
	/**
	 * Created lazily by initAdapter, on the first data draw or the first sent message, whichever
	 * comes first.
	 */
	ChatAdapter adapter = null;
	
	ImageButton voiceButton = null;

	private static final String LOG_TAG_VOICE = "AudioRecordTest";
	/**
	 * Set in onCreate; every recording overwrites this same file, so duration, preview and upload
	 * all read the latest take.
	 */
	private static String mFileName = null;

	private MediaRecorder mRecorder = null;

	private MediaPlayer mPlayer = null;

	private void onRecord(boolean start) {
		if (start) {
			
			startRecording();
		} else {
			stopRecording();
			
		}
	}

	private void onPlay(boolean start) {
		if (start) {
			startPlaying();
		} else {
			stopPlaying();
		}
	}
	
	/**
	 * Opens the recorded file in a throwaway player just to read its length; on IOException it
	 * returns 0, which the touch handler treats as too short.
	 */
	private long getDuration() {
		MediaPlayer mp = new MediaPlayer();
		long duration = 0;
		
		try {
			mp.setDataSource(mFileName);
			mp.prepare();
			
			// MediaPlayer reports milliseconds as an int, widened here to long for comparison with
			// the bounds.
			duration = mp.getDuration();
		} catch (IOException e) {
			Log.e("ChatActivity", "Cannot get duration!");
		}
		// Released on both paths so the probe player never outlives this call.
		mp.release();
		
		return duration;
	}

	/**
	 * Builds a new player on each call; a failed prepare is only logged and leaves mPlayer set but
	 * not started.
	 */
	private void startPlaying() {
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e(LOG_TAG_VOICE, "prepare() failed");
		}
	}

	private void uploadVoiceMessage() {
			// The duration is read again from the file at upload time, so it matches what the
			// preview dialog showed.
			new UploadVoiceMessageTask(ChatActivity.this, mFileName, partnerProfile.getUserId(), getDuration()).execute();
	}

	/**
	 * Expects mPlayer to have been set by startPlaying; nulling it keeps onPause from releasing
	 * the same player twice.
	 */
	private void stopPlaying() {
		mPlayer.release();
		mPlayer = null;
	}

	/**
	 * MediaRecorder requires this order of source, output format, encoder and output file before
	 * prepare, and throws IllegalStateException when it is broken.
	 */
	private void startRecording() {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOutputFile(mFileName);
				
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(LOG_TAG_VOICE, "prepare() failed");
			// Returning here skips start but keeps mRecorder set, so stopRecording or onPause
			// still releases it.
			return;
		}

		mRecorder.start();
	}

	private void stopRecording() {
		// onPause releases the recorder, so a press that outlived a pause has nothing to stop.
		if (mRecorder == null) return;
		try{
			// stop throws a RuntimeException when no valid audio was captured, as with a very
			// short press; it is swallowed so release below still runs.
			mRecorder.stop();
		} catch(RuntimeException stopException) {
			
		}
		
		mRecorder.release();
		mRecorder = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("cycle", "- ON PAUSE -");
		
		// Stops polling while the screen is hidden; onResume schedules a fresh timer.
		timer.cancel();
		
		// Releasing the recorder and player here is why stopRecording and the play button both
		// treat null as idle.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("cycle", "- ON Resume -");
		mTracker.setScreenName("ChatActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Draws cached messages at once so the list is not empty while the first poll is still
		// running.
		if(userProfile != null && partnerProfile != null) {
			if(ChatService.getChatMessages(partnerProfile.getUserId()) != null) {
				setData();
			}
		}
		//Update by timer
	    timer = new Timer();
		// A delay of 0 makes the first refresh run immediately; run executes on the timer's
		// thread, not the UI thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				if(partnerProfile != null && userProfile != null) {
					GetChatMessagesTask.processChatMessages(ChatActivity.this, new SetChatMessagesTask(), partnerProfile.getUserId());
				} else {
					// Reached when onCreate returned early without a partner; cancelling first
					// keeps the redirect from repeating every tick.
					timer.cancel();
					RedirectToStartTask.redirectToStart(ChatActivity.this);
				}
			}
		}, 0, UPDATE_TIME);
	}
	
	/**
	 * Passes the whole cached list to the adapter on each call, posted to the UI thread because
	 * the poll callback may arrive on a background thread.
	 */
	private void setData() {
		initAdapter();
		final List<TimelineEntry> chatMessages = ChatService.getChatMessages(partnerProfile.getUserId());
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter.addChatMessages(chatMessages);
			}
		});
	}
	
	private void initAdapter() {
		if(adapter == null) {
			// The adapter is given the chat_line_right layout and both profiles.
			adapter = new ChatAdapter(getApplicationContext(), R.layout.chat_line_right, partnerProfile, userProfile);
			ListView lv = (ListView) findViewById(R.id.userListView);
			lv.setEnabled(true);
			lv.setAdapter(adapter);
		}
	}
	UserProfile partnerProfile;
	UserProfile userProfile;
	private Tracker mTracker;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The file lives in the root of external storage.
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileName += "/drasalor_voice_message.mp3";
        
        /* Analytics */
        DrasalorApplication application = (DrasalorApplication) getApplication();
		mTracker = application.getDefaultTracker();

		// A missing extra yields id 0.
		int partnerId = getIntent().getIntExtra("partnerId", 0);
		partnerProfile = UserProfileService.getUserProfile(partnerId);
		userProfile = UserProfileService.getUserProfile();
		// Without the partner nothing can be shown; onResume's timer then opens the start.
		if (partnerProfile == null) return;

		
		// A window feature must be requested before setContentView, so this order cannot change.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_chat);
		
		
		
		//Display Name and Profile Image
		TextView partnerName = (TextView) findViewById(R.id.chatUserName);
		partnerName.setText(partnerProfile.getName());
		
		ImageView userImage = (ImageView) findViewById(R.id.chatUserImage);
		Picasso.with(this).load(partnerProfile.getProfilePic()).transform(new CircleTransform()).into(userImage);
		
		
		partnerName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatActivity.this, UserpageActivity.class);
				Bundle b = new Bundle();
				b.putInt("userId", partnerProfile.getId());
				intent.putExtras(b);
				
				ChatActivity.this.startActivityForResult(intent, 0);
			}
		});
		
		ImageButton backButton = (ImageButton) findViewById(R.id.buttonChatBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChatActivity.this.finish();
			}
		});
		
		
		EditText chatTextField = (EditText) findViewById(R.id.chat_text);
		chatTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME send action is handled; returning false for any other action lets
				// the editor apply its default.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					EditText chatText = (EditText) findViewById(R.id.chat_text);
					
					String messageText = chatText.getText().toString();
					
					sendChatMessage(messageText);
					
					// The field is emptied and loses focus before the keyboard is hidden.
					chatText.getText().clear();
					chatText.clearFocus();
					
					InputMethodManager inputManager = (InputMethodManager)
					        getSystemService(Context.INPUT_METHOD_SERVICE); 

					inputManager.hideSoftInputFromWindow(ChatActivity.this.getCurrentFocus().getWindowToken(), 
					                                   InputMethodManager.HIDE_NOT_ALWAYS);
					
					handled = true;
				}
				
				return handled;
			}
		});
		
		ImageView recordingImage = (ImageView) findViewById(R.id.recording_image);
		// The frame animation is started once here and is only seen while the recording area is
		// visible.
		recordingImage.setBackgroundResource(R.drawable.recording_image);

        AnimationDrawable frameAnimation = (AnimationDrawable) recordingImage.getBackground();

        // Start the animation
        frameAnimation.start();
		
		voiceButton = (ImageButton) findViewById(R.id.chat_voice_record);
		
		// With the toggle off, the voice button is hidden and gets no listener.
		if(Config.VOICE_MESSAGE_FEATURE_TOGGLE_STATE) {
		voiceButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LinearLayout recordArea = (LinearLayout) findViewById(R.id.chat_record_voice_area);
				LinearLayout chatTextInputArea = (LinearLayout) findViewById(R.id.chat_text_input_area);
				
				// Pressing starts recording and swaps the text input for the recording area.
				// Releasing (or a cancelled touch) stops recording and checks the length.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					
					onRecord(true);
					
					recordArea.setVisibility(View.VISIBLE);
					chatTextInputArea.setVisibility(View.GONE);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					onRecord(false);
					
					recordArea.setVisibility(View.GONE);
					chatTextInputArea.setVisibility(View.VISIBLE);
					
					// The length is read from the file just written, so a 45000 ms take passes
					// both bounds and opens the confirm dialog showing its formatted duration.
					long duration = getDuration();
					if(duration < VOICE_MESSAGE_MIN_DURATION) {
						Toast.makeText(ChatActivity.this, "Hold to start recording and release to send." , Constants.TOAST_LENGTH_LONG).show();
					} else if(duration > VOICE_MESSAGE_MAX_DURATION) {
						Toast.makeText(ChatActivity.this, "Your voice message is to long." , Constants.TOAST_LENGTH_LONG).show();
					} else {
						// Confirm uploads and closes; cancel only closes, and the file stays until
						// the next recording overwrites it.
						final Dialog dialog = new Dialog(ChatActivity.this);
						dialog.setContentView(R.layout.dialog_voice_record);
						dialog.show();
						
						Button confirmed = (Button) dialog.findViewById(R.id.send_message_confirmed);
						Button canceled = (Button) dialog.findViewById(R.id.send_message_cancel);
						final ImageButton playButton = (ImageButton) dialog.findViewById(R.id.send_voice_message_play);
				        
						
						confirmed.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								uploadVoiceMessage();
								dialog.cancel();
							}
						});
						
						canceled.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});
						
						playButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									// A null mPlayer means nothing is playing, so a new player is
									// built for this tap.
									if(mPlayer == null) {
										mPlayer = new MediaPlayer();
									}
									
									// A tap during playback stops and releases the player; the
									// next tap starts playback again from the beginning.
									if(mPlayer.isPlaying()) {
										mPlayer.stop();
										playButton.setImageResource(R.drawable.play_button_background);
										mPlayer.release();
										mPlayer = null;
									} else {
										mPlayer.setDataSource(mFileName);
										mPlayer.prepare();
										mPlayer.start();
										playButton.setImageResource(R.drawable.stop_button_background);
										
										// When playback ends, the button shows play again and the
										// player is released and dropped, so the next tap builds a
										// new player.
										mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
													
											@Override
											public void onCompletion(MediaPlayer mp) {
												playButton.setImageResource(R.drawable.play_button_background);
												mp.release();
												mPlayer = null;		
											}
										});
									}
			                        
			                    } catch (IOException e) {
			                        Log.e("ChatActivity", "prepare() failed");
			                    }
							}
						});
						
						TextView durationTextbox = (TextView) dialog.findViewById(R.id.send_voice_message_duration);
						durationTextbox.setText(ChatMessageHelper.getDurationAsString(duration));
					}
					
				
				}
				
				// Consuming every event keeps the DOWN and the matching UP or CANCEL coming to
				// this listener.
				return true;
			}
		});
		} else {
			voiceButton.setVisibility(View.GONE);
		}
		
		ListView lv = (ListView) findViewById(R.id.userListView);
		lv.setClickable(true);
		lv.setOnTouchListener(new View.OnTouchListener() {
			// Holds the list's previous touch action so that a tap, an UP not preceded by MOVE,
			// hides the keyboard while a scroll, which ends after a MOVE, leaves it open.
			int lastAction = MotionEvent.ACTION_UP;
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	
		    	if(event.getAction() == MotionEvent.ACTION_UP && lastAction != MotionEvent.ACTION_MOVE) {
		    		InputMethodManager inputManager = (InputMethodManager)
					        getSystemService(Context.INPUT_METHOD_SERVICE); 

					inputManager.hideSoftInputFromWindow(ChatActivity.this.getCurrentFocus().getWindowToken(), 
					                                   InputMethodManager.HIDE_NOT_ALWAYS);
		    	}
		    	
		    	lastAction = event.getAction();
		        
		        // Returning false lets the list still scroll and handle its own clicks.
		        return false;
		    }
		});
		
	}
	
	private void sendChatMessage(String message) {
		// Null, empty or whitespace-only text is ignored.
		if(message != null && message.trim().length() != 0) {
			
			/* Send chat message via task */
			new SendMessageTask(this, partnerProfile.getUserId(), message, null).go();
			/* -------------------------- */
			
			TextMessage textMessage = new TextMessage();
			textMessage.setMessage(message);
			
			// The entry is built locally with the current user as source and the partner as
			// target, so it appears right away without waiting for the server.
			TimelineEntry timelineEntry = new TimelineEntry();
			timelineEntry.setUserSource(UserProfileService.getUserProfile().getUserId());
			timelineEntry.setUserTarget(partnerProfile.getUserId());
			timelineEntry.setReferenceObject(textMessage);
			
			// Needed because the first message in an empty chat can be sent before any history has
			// created the adapter.
			initAdapter();
			adapter.add(timelineEntry);
		}
	}
	
	/**
	 * Poll callback: a failure or an empty history changes nothing, and the next timer tick simply
	 * tries again.
	 */
	private class SetChatMessagesTask extends CustomTask {

		@Override
		public void execute(boolean success) {
			if(success) {
				List<TimelineEntry> chatMessages = ChatService.getChatMessages(partnerProfile.getUserId());
				if(chatMessages != null && !chatMessages.isEmpty()) {
					/* Removes all 'message' notifications for current partnerProfile */
					NotificationService.removeNotifications(ChatActivity.this, NotificationService.NotificationType.MESSAGE, partnerProfile.getUserId());
					/* ----------------------------------------------------- */
							
					setData();
				} else {
					Log.v("chatActivity", "no chat history yet");
				}
			}
		}
	}
	
	
	/**
	 * Each click flips between starting and stopping; mStartRecording begins true, so the first
	 * click starts recording and relabels the button "Stop recording".
	 */
	class RecordButton extends Button {
		boolean mStartRecording = true;

		OnClickListener clicker = new OnClickListener() {
			public void onClick(View v) {
				onRecord(mStartRecording);
				if (mStartRecording) {
					setText("Stop recording");
				} else {
					setText("Start recording");
				}
				mStartRecording = !mStartRecording;
			}
		};

		public RecordButton(Context ctx) {
			super(ctx);
			setText("Start recording");
			setOnClickListener(clicker);
		}
	}
}
