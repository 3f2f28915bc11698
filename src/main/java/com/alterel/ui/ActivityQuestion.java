package com.alterel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alterel.R;
import com.alterel.data.Question;
import com.alterel.data.QuestionGameState;
import com.alterel.data.AlteRel;
import com.alterel.data.Zone;
import com.alterel.data.ZonePlay;
import com.alterel.data.ZoneQuestionAnswer;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.AnswerValidator;
import com.alterel.utility.CustomIndeterminate;
import com.alterel.utility.social.FacebookSharingAgent;
import com.alterel.utility.social.ShareResponse;
import com.alterel.utility.social.ShareResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents a question as defined in the API.
 */
public class ActivityQuestion extends FragmentActivity implements
		View.OnClickListener
{
	private final static int CAMERA_REQUEST = 666;
	private final static int FACT_REQUEST = 777;
	private final static int ZONE_END = 888;


	public static final String PARAM_ZONEQUESTIONANSWER = "com.alterel.zonequestionanswer";

	private int questionScoreModifier = 1;
	private int questionScore = 0;
	private boolean try_again_displayed = false;

	/** Original photo as written by the camera, in the public pictures directory */
	private File origPhotoFile = null;
	/** Resized and rotated copy of the photo */
	private File tempPhotoFile = null;

	private CustomIndeterminate progressDialog;
	private String photo_file_name;

	private EditText edit_answer;

	private ImageView clearAnswer;
	private ImageView submitButton;
	private ImageView cameraButton;

	private RelativeLayout hint_overlay;

	private RelativeLayout guide_overlay;
	private LinearLayout try_again_overlay;
	private LinearLayout incorrect_overlay;
	private RelativeLayout answerSection;
	private RelativeLayout cameraSection;

	// Layout views
	private TextView question;
	private TextView questionValue;
	private TextView questionValueBoilerplate;
	private TextView hint_text;
	private ProgressBar progressBar;
	private TextView progressText;
	protected static TextView zoneShortName;
	private TextView totalScore;
	protected static RelativeLayout relative_layout1;
	protected static RelativeLayout progress_section;
	private static FrameLayout fragment_question_tabstrip;

	private AlteRel sb;

	private Question currentQuestion;
	private ZonePlay currentZonePlay;
	private FacebookSharingAgent facebookAgent;
	private Zone currentZone;
	private boolean mIsSelfCreated = false;
	ArrayList<ZoneQuestionAnswer> mAnswers;

	// -------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The application object is the AlteRel data holder, and every zone, question and play
		// lookup goes through it.
		this.sb = ((AlteRel)getApplicationContext());

		if (savedInstanceState != null)
		{
			// this is coming back from landscape view perhaps?
			photo_file_name = savedInstanceState.getString("photoFileName");
		}

		setContentView(R.layout.activity_question);
        guide_overlay = (RelativeLayout) findViewById(R.id.guide_overlay);
		zoneShortName = (TextView) findViewById(R.id.zone_short_name);
		totalScore = (TextView) findViewById(R.id.total_score);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressText = (TextView) findViewById(R.id.progress_text);
		questionValue = (TextView) findViewById(R.id.question_value);
		questionValueBoilerplate = (TextView) findViewById(R.id.question_value_boilerplate);
		question = (TextView) findViewById(R.id.question);
		answerSection = (RelativeLayout) findViewById(R.id.answer_section);
		cameraSection = (RelativeLayout) findViewById(R.id.camera_section);

		clearAnswer = (ImageView) findViewById(R.id.et_clearanswer);
		submitButton = (ImageView) findViewById(R.id.submit_button);
		cameraButton = (ImageView) findViewById(R.id.camera_button);
		hint_overlay = (RelativeLayout) findViewById(R.id.hint_overlay);
		hint_text = (TextView) findViewById(R.id.hint_text);
		try_again_overlay = (LinearLayout) findViewById(R.id.try_again_overlay);
		incorrect_overlay = (LinearLayout) findViewById(R.id.incorrect_overlay);
		relative_layout1 = (RelativeLayout) findViewById(R.id.relative_layout1);
		progress_section = (RelativeLayout) findViewById(R.id.progress_section);
		fragment_question_tabstrip = (FrameLayout) findViewById(R.id.fragment_question_tabstrip);
		FragmentManager fm = getSupportFragmentManager();
		Fragment tabStripFragment = fm.findFragmentById(R.id.fragment_question_tabstrip);
		if(tabStripFragment == null)
		{
			tabStripFragment = new FragmentQuestionTabstrip();
			// commit() is not immediate, so the fragment may not be attached yet while onCreate
			// runs. mIsSelfCreated keeps showQuestionView and resetOverlaysAndClickListeners from
			// looking it up before then.
			fm.beginTransaction().add(R.id.fragment_question_tabstrip, tabStripFragment).commit();
		}

		// so that when hit the enter key values will be checked
		edit_answer = (EditText) findViewById(R.id.et_answer);
		edit_answer.setOnKeyListener(new View.OnKeyListener()
		{
			// This listens for the Enter key and then submits the answer
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only the key-down event submits, so one Enter press does not check the answer
				// twice with its down and up events.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					checkAnswer();
					return true;
				}
				return false;
			}
		});

		this.facebookAgent = new FacebookSharingAgent(this);
		this.facebookAgent.onCreate(savedInstanceState);
		mAnswers = new ArrayList<ZoneQuestionAnswer>();

		try
		{
			int zoneId = this.getIntent().getIntExtra("zone_id", 0);

			this.currentZone = sb.getZone(zoneId);
			this.currentZonePlay = this.currentZone.getZonePlay();

			// If there is no current question then this is the first question
			// of
			// the zone.
			if (this.currentZonePlay.current_zone_question_id == 0)
			{
				List<Question> questions = this.currentZone.getQuestions();

				if (questions != null && questions.size() > 0)
				{
					this.currentQuestion = questions.get(0);
					this.currentZonePlay.current_zone_question_id = this.currentQuestion.id;
					this.currentZonePlay.date_begun = new Date();
					this.sb.updateZonePlay(this.currentZonePlay);

					guide_overlay.setVisibility(View.VISIBLE);
					guide_overlay.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							guide_overlay.setVisibility(View.GONE);
							guide_overlay.setOnClickListener(null);
						}
					});
				}
				else
				{
					Toast.makeText(this, "No questions", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
			else
			{
				this.currentQuestion = sb.getQuestion(this.currentZonePlay.current_zone_question_id);
				guide_overlay.setVisibility(View.GONE);
				guide_overlay.setOnClickListener(null);
			}

			// Question types 2 and 7 are skipped over
			if (this.currentQuestion == null || this.currentZonePlay.current_zone_question_id == 0
					|| this.currentQuestion.type == 2
					|| this.currentQuestion.type == 7)
			{
				// Also runs when no playable question was loaded. It either moves to the next
				// playable question or ends the zone.
				advanceToNextQuestion();
			}
		}
		catch (SQLException e)
		{
			Toast.makeText(this, "Error retrieving question." + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		finally
		{
			// Set in finally, so it is true even when loading failed. Calls made from onCreate
			// itself, through advanceToNextQuestion, still see false.
			mIsSelfCreated = true;
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.facebookAgent.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.facebookAgent.onResume();

        // see if there's 1) a hint or 2) an incorrect response
        this.questionScoreModifier = (this.currentQuestion.getGameState().hint_requested) ? 2 : 1;
        this.questionScoreModifier = (this.currentQuestion.getGameState().incorrect_response) ? this.questionScoreModifier * 2 : this.questionScoreModifier;

        refreshLayoutViews();
        showQuestionView();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the photo name across recreation while the camera app is in front.
		// onActivityResult needs it to find the captured file.
		savedInstanceState.putString("photoFileName", photo_file_name);
		this.facebookAgent.onSaveInstanceState(savedInstanceState);
	}

	// Main click handler for the overlays and buttons of this view.
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.hint_overlay:
            case R.id.guide_overlay:
            case R.id.try_again_overlay:
                // Any of these overlays closes back to the question with listeners reattached and
                // the fields refreshed.
                resetOverlaysAndClickListeners();
                refreshLayoutViews();
                showQuestionView();
				break;
			case R.id.incorrect_overlay:
                showFacts(ActivityFacts.INCORRECT, null);
                incorrect_overlay.setVisibility(View.GONE);
                incorrect_overlay.setOnClickListener(null);
				break;
			case R.id.submit_button:
				InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit_answer.getWindowToken(), 0);
				this.checkAnswer();
				break;
			case R.id.et_clearanswer:
				edit_answer.setText("");
				break;
			case R.id.camera_button:
				// The camera writes the original photo to the public pictures directory
				final File origDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/AlteRel");
				origDir.mkdirs();

				// random suffix to make the photo name unique
				int ranNum = (int) (Math.random() * 10000);
				// The random part is 0 to 9999 and is appended directly to the question id.
				// Question 12 with 345 gives "alterel-12345.jpg".
				photo_file_name ="alterel-" + this.currentQuestion.id + Integer.toString(ranNum) + ".jpg";
				this.origPhotoFile = new File(origDir, photo_file_name);

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full-size image to this file instead of returning a
				// thumbnail in the result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(this.origPhotoFile));

				// result arrives in onActivityResult
				startActivityForResult(intent, CAMERA_REQUEST);
				break;
			default:

		}
	}

	public boolean isGoogleMapsInstalled()
	{
		return this.sb.isGoogleMapsInstalled();
	}

	private void checkAnswer()
	{
		// What was the answer?
		String newAnswer = edit_answer.getText().toString();
		if ("".equals(newAnswer))
		{
			Toast.makeText(this, "Please enter an answer.", Toast.LENGTH_SHORT).show();
			showQuestionView();
		}
		// Is the answer correct?
		else if (AnswerValidator.CheckAnswers(newAnswer, this.currentQuestion.getAnswers()))
		{
			this.currentZonePlay.score += questionScore;
			this.currentZonePlay.num_correctly_answered++;
			try
			{
				this.sb.updateZonePlay(this.currentZonePlay);
			}
			catch (SQLException e)
			{
				Toast.makeText(this, "Could not update your score", Toast.LENGTH_SHORT).show();
			}
            ZoneQuestionAnswer z = new ZoneQuestionAnswer();
			z.setZoneQuestionId(this.currentQuestion.id);
			z.setSubmittedAnswer(newAnswer);
			z.setCorrect(true);
			z.setPoints(questionScore);
			addZoneQuestionAnswer(z);
			showFacts(ActivityFacts.CORRECT, null);
		}

		// Incorrect answer
		else
		{
            ZoneQuestionAnswer z = new ZoneQuestionAnswer();
			z.setZoneQuestionId(this.currentQuestion.id);
			z.setSubmittedAnswer(newAnswer);
			z.setCorrect(false);
			z.setPoints(0);
			addZoneQuestionAnswer(z);
			showTryAgainOverlay();
		}
	}

	private void showFacts(int result, String photoUri)
	{
        Intent postIntent = new Intent("com.alterel.putProgress", null, this, RestIntentService.class);
		postIntent.putExtra("iZonePlayId", this.currentZonePlay.id);

		//this is so that we can add the "photo challenge answer" which is special and not submittable from server
		if( photoUri != null )
		{
			ZoneQuestionAnswer dummyAnswer = new ZoneQuestionAnswer();
			dummyAnswer.setZoneQuestionId(this.currentQuestion.id);
			dummyAnswer.setCorrect(true);
			dummyAnswer.setSubmittedAnswer("");
			dummyAnswer.setPoints(this.currentQuestion.value);
			addZoneQuestionAnswer(dummyAnswer);
		}

		// The batched answers for this question go out with a single progress call. The list is
		// then cleared, so the next question starts again at attempt 1.
		postIntent.putExtra(PARAM_ZONEQUESTIONANSWER, this.mAnswers);
		this.startService(postIntent);
		this.mAnswers.clear();

		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ActivityFacts.class);
		intent.putExtra("question_id", this.currentQuestion.id);
		intent.putExtra("zone_id", this.currentZone.id);
		intent.putExtra("questionValue", this.questionValue.getText());
		intent.putExtra("photoUri", photoUri);
		// Result 0 means answered correctly or photo taken, 1 means answered wrong twice, and 2
		// means skipped.
		intent.putExtra("result", result);
		intent.putExtra("score", this.questionScore);
		intent.putExtra("totalScore", this.currentZonePlay.score);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// The photo paths are handed to the facts screen and dropped here. They come back on the
		// FACT_REQUEST result, where the temp copy is deleted.
		if (this.tempPhotoFile != null)
		{// Since there was a photo then send it on to back to FROM.
			intent.putExtra("tempPhotoPath", this.tempPhotoFile.getAbsolutePath());
			intent.putExtra("origPhotoPath", this.origPhotoFile.getAbsolutePath());
			// Since it was sent on then clear it here
			this.tempPhotoFile = null;
			this.origPhotoFile = null;
		}

		// Once the user has seen facts we will advance to the next question OR
		// end the zone.
		// See onActivityResult for more info.
		startActivityForResult(intent, FACT_REQUEST);
	}


	private void showQuestionView()
	{
		//hide the question sections until we need to see some.
		answerSection.setVisibility(View.INVISIBLE);
		// Both sections are hidden first, and then only the one matching the question type is
		// shown with its listeners set.
		cameraSection.setVisibility(View.GONE);
		// re-attach the tab strip listeners once the activity has been set up
		if( mIsSelfCreated )
		{
			// The tab strip fragment must implement ClickListeningFragment, because its listeners
			// are switched on and off together with this activity's buttons.
			ClickListeningFragment f = (ClickListeningFragment)getSupportFragmentManager().
				findFragmentById(R.id.fragment_question_tabstrip);

			f.SetupListeners();
		}


		// Do some things that are view-specific
		// If this is a photo-op question (type 3) then enable the camera sections
		if (this.currentQuestion.type == 3)
		{
			cameraSection.setVisibility(View.VISIBLE);
			cameraButton.setOnClickListener(this);
		}
		else
		{
			answerSection.setVisibility(View.VISIBLE);
			edit_answer.setOnClickListener(this);
			clearAnswer.setOnClickListener(this);
			submitButton.setOnClickListener(this);
		}
	}

	private Question getNextQuestion(int currentQuestionId)
	{
		List<Question> questions = this.currentZone.getQuestions();
		// If there is no current question then this is the first question of
		// the zone.

		if (currentQuestionId == 0)
		{
			return questions.get(0);
		}

		// Stops one short of the end so that i + 1 stays in range. The last question, or an id not
		// in the list, returns null, which advanceToNextQuestion treats as the end of the zone.
		for (int i = 0; i < questions.size()-1; i++)
		{
			Question q = questions.get(i);

			if (q.id == currentQuestionId)
			{
				return questions.get(i + 1);
			}
		}
		return null;
	}

	private void advanceToNextQuestion() throws SQLException
	{
		Question nextQuestion = getNextQuestion(this.currentZonePlay.current_zone_question_id);

		// Question types 2 and 7 are skipped over
		while (nextQuestion != null
				&& (nextQuestion.type == 2 || nextQuestion.type == 7))
		{
			nextQuestion = getNextQuestion(nextQuestion.id);
		}

		if (nextQuestion == null)
		{
			// Reloads the stored row before marking it completed. Any in-memory changes not yet
			// saved are replaced by the stored values.
			this.sb.getDb().getZonePlayDao().refresh(this.currentZonePlay);
			this.currentZonePlay.already_completed = true;
			this.sb.updateZonePlay(this.currentZonePlay);

			Intent intent = new Intent();
			intent.putExtra("zone_id", this.currentZone.id);
			intent.setClass(getApplicationContext(), ActivityZoneEnd.class);
			//adding the below flag to prevent multiple ZoneEndActivities from starting
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, ZONE_END);
		}
		else
		{
			this.currentZonePlay.current_zone_question_id = nextQuestion.id;
			this.currentQuestion = nextQuestion;
			this.sb.updateZonePlay(this.currentZonePlay);

			// Clear out some stuff
			this.try_again_displayed = false;

			refreshLayoutViews();
			showQuestionView();
		}
	}

	private void cancelIndeterminateProgressIfRunning()
	{
		// Nulled after dismissing, so the completion handler and the error path can both call this
		// without dismissing twice.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void sharePhoto(final String photoUri)
	{
		progressDialog = CustomIndeterminate.show(this);

		String custom_copy = this.currentZone.tour.custom_facebook_copy;
		String tourName = this.currentZone.tour.name;
		String defaultPhotoOpCopy = "Check out this pic from our Stray Boots tour: " + tourName + "!";
		String shareImageUri = "file://" + photoUri;
		String shareBody = "";


		// The custom copy, when present, goes before the default sentence and is followed by "!".
		if (custom_copy != null)
		{
			shareBody = custom_copy + "!";
		}

		shareBody += defaultPhotoOpCopy;
		shareBody += " Join the fun: www.alterel.com";

		try
		{
			facebookAgent.share(shareImageUri, shareBody,
					new ShareResponseHandler()
					{
						@Override
						public void onCompleted(ShareResponse response)
						{
							cancelIndeterminateProgressIfRunning();
						}
					}
			);
		}
		catch (Exception err)
		{
			cancelIndeterminateProgressIfRunning();
			Toast.makeText(getApplicationContext(), "Error sharing to Facebook: " + err.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		// The facts screen opens right after the share is started and does not wait for its
		// completion handler.
		showFacts(ActivityFacts.CORRECT, photoUri);

	}

	public void sharePhotoPrompt(final String photoUri)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Share on Facebook?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Share",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								sharePhoto(photoUri);
							}
						}
				)
				.setNegativeButton("Don't Share",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showFacts(ActivityFacts.CORRECT, photoUri);
							}
						}
				);

		AlertDialog alert = alertDialog.create();
		alert.show();
	}


	public void skipTheChallenge()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Skip this challenge?").setMessage("Once you skip ahead, you can't come back to this challenge.")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Skip",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Zeroed before showFacts, so the facts screen receives a score of
								// 0 for a skipped question.
								questionScore = 0;
								showFacts(ActivityFacts.SKIPPED, null);
								JSONObject properties = new JSONObject();
								try {
									properties.put("Zone", currentZone);
									properties.put("Question Type", currentQuestion.type);
									properties.put("Question Number",currentQuestion.id);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								ActivityMain.getMixpanelInstance().track("Skipped Question", properties);

							}
						}
				)
				.setNegativeButton("Don't skip",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showQuestionView();
							}
						}
				);

		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * See: MediaStore.EXTRA_OUTPUT *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		this.facebookAgent.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK)
		{
			refreshLayoutViews();

			try {

				// we have a photo op - add the score
				this.currentZonePlay.score += questionScore;
				this.currentZonePlay.num_correctly_answered++;
				this.sb.updateZonePlay(this.currentZonePlay);

			} catch (SQLException e) {
				Toast.makeText( getApplicationContext(),
						"Error saving score " + e.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}

			try
			{

				// The original photo is in the public album
				final File dir = new File(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES)
						+ "/AlteRel");
				dir.mkdirs();
				// The file objects are rebuilt from photo_file_name rather than kept from the
				// camera click. The activity may be recreated while the camera is open, and only
				// the name is restored in onCreate.
				this.origPhotoFile = new File(dir, this.photo_file_name);

				// Store the temp photo in the app's external storage dir.
				final File tempdir = new File(
						Environment
								.getExternalStorageDirectory()
								+ "/AlteRel");
				tempdir.mkdirs();
				this.tempPhotoFile = new File(tempdir,
						this.photo_file_name);

				String tempPhotoFilePathString = this.tempPhotoFile.getAbsolutePath();

				// Store final photo in temp location, synchronously
				StoreCameraImage(this, this.origPhotoFile, this.tempPhotoFile);

				sharePhotoPrompt(this.tempPhotoFile.toString());

				Intent postIntent = new Intent("com.alterel.postPhoto", null, this, RestIntentService.class);

				postIntent.putExtra("iChallengeId", this.currentQuestion.id);
				postIntent.putExtra("iZonePlayId", this.currentZonePlay.id);
				postIntent.putExtra("iPhotoUri", tempPhotoFilePathString);

				// Upload the photo
				this.startService(postIntent);
			}
			catch (Exception e)
			{
				Log.e("AlteRel", "Problem", e);
				Toast.makeText(getApplicationContext(), "Error Saving photo", Toast.LENGTH_SHORT).show();
			}
		}
		else if (requestCode == FACT_REQUEST)
		{

			// Do we have a photo to delete?
			Log.d("AlteRel", "Coming in from fact request...");
			// The facts screen returns the paths it was given. The resized temp copy is deleted,
			// and the original is scanned so it appears in the device gallery.
			String tempPhotoPathIn = data.getStringExtra("tempPhotoPath");

			if (tempPhotoPathIn != null)
			{
				File tFile = new File(tempPhotoPathIn);

				if (tFile.exists())
				{
					tFile.delete(); // It is the responsibility of the calling
									// action to populate the above property and
									// to delete the file in this action.
				}

				String origPhotoPathIn = data.getStringExtra("origPhotoPath");
				File oFile = new File(origPhotoPathIn);

				if (oFile.exists())
				{

					MediaScannerConnection.scanFile(this,	new String[] { origPhotoPathIn }, null,
							new MediaScannerConnection.OnScanCompletedListener()
							{
								public void onScanCompleted(String path, Uri uri)
								{
									Log.d("AlteRel", "Scanning of " + path + " completed.");
								}
							}
					);
				}
			}
			else
			{
				Log.d("AlteRel","tempPhotoPathIn was not on INTENT BACK FROM FACT!!!!");
			}

			try
			{

				// The next question is chosen before acting on the facts result. Result 0 then
				// finishes this activity, and 1 opens the mode choice screen.
				advanceToNextQuestion();
			}
			catch (SQLException e)
			{
				Toast.makeText(this, "Error getting the next question " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}

			if (resultCode == Activity.RESULT_CANCELED)
			{
				finish();
			}
			else if (resultCode == 1)
			{
				// They want to go to the mode choice screen.
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ActivityModeChoice.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		else if( requestCode == ZONE_END )
		{
			//we are done here.
			finish();
		}
	}

	/**
	 * Makes sure the layout views show the correct, up-to-date content for
	 * the current zone and question.
	 */
	private void refreshLayoutViews()
	{

		// Make sure these are all showing while we are on the Q&A activity
		zoneShortName.setVisibility(View.VISIBLE);
		relative_layout1.setVisibility(View.VISIBLE);
		progress_section.setVisibility(View.VISIBLE);
		fragment_question_tabstrip.setVisibility(View.VISIBLE);

		// Set the tour short name
		if (this.currentZone.tour != null && this.currentZone.tour.short_name != null)
		{
			zoneShortName.setText(this.currentZone.tour.short_name);
		}

		// Set the total score
		totalScore.setText(Integer.toString(this.currentZonePlay.score));

		// Set the progress indication
		int progressValue = (this.currentQuestion.getQuestion_num() * 100) / this.currentZone.question_count;
		// Multiplying before dividing keeps the percentage from truncating to 0. Question 3 of 12
		// gives 300 / 12 = 25.
		progressBar.setProgress(progressValue);
		progressText.setText(this.currentQuestion.getQuestion_num() + " of " + this.currentZone.question_count  + "  ");

		// Set the question value - that is, how many points this is worth
		this.questionScore = this.currentQuestion.value;

		if (this.questionScore == 0)
		{
			questionValue.setVisibility(View.INVISIBLE);
			questionValueBoilerplate.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Reduced when a hint was used or an answer was wrong.
			this.questionScore = this.questionScore / this.questionScoreModifier;

			if (this.questionScore == 2)
			{
				this.questionScore = 3;
			}

			questionValue.setVisibility(View.VISIBLE);
			questionValueBoilerplate.setVisibility(View.VISIBLE);
			questionValue.setText(Integer.toString(this.questionScore));
		}

		// Set the question text
		question.setText(this.currentQuestion.question);

		// Make sure there is no answer in the field
		edit_answer.setText("");

		// Set the hint text
		hint_text.setText(this.currentQuestion.hint);

	}

	private void resetOverlaysAndClickListeners()
	{
		// Reset all of the overlays
		guide_overlay.setVisibility(View.GONE);
		hint_overlay.setVisibility(View.GONE);
		try_again_overlay.setVisibility(View.GONE);
		incorrect_overlay.setVisibility(View.GONE);
		guide_overlay.setOnClickListener(null);
		hint_overlay.setOnClickListener(null);
		try_again_overlay.setOnClickListener(null);
		incorrect_overlay.setOnClickListener(null);
		edit_answer.setOnClickListener(null);
		clearAnswer.setOnClickListener(null);
		submitButton.setOnClickListener(null);
		cameraButton.setOnClickListener(null);
		if (mIsSelfCreated)
		{
			ClickListeningFragment f = (ClickListeningFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_question_tabstrip);
			f.NullifyListeners();
		}

	}

	public void showHintOverlay()
	{
		hint_overlay.setVisibility(View.VISIBLE);
		hint_overlay.setOnClickListener(this);

		// Decrease the score
		QuestionGameState gs = currentQuestion.getGameState();

		// If a hint has not already been requested
		if (!gs.hint_requested)
		{
			// Flag that we have displayed the hint in the event the user
			// navigates back
			gs.hint_requested = true;
			// Each penalty halves the question value at most once, because the game state flag
			// guards it. The modifier therefore only takes the values 1, 2 and 4.
			this.questionScoreModifier = (this.questionScoreModifier < 4) ? this.questionScoreModifier * 2 : 4;

			try
			{
				sb.updateQuestionGameState(gs);
			}
			catch (SQLException e)
			{
				Toast.makeText(getApplicationContext(), "Error saving question game state", Toast.LENGTH_SHORT).show();
			}

		}

		// Reshow the view so that we can get the score modifier reset to the
		// correct value.
		refreshLayoutViews();
	}

	/**
	 * This is shown when the user first gets the answer wrong.
	 */
	private void showTryAgainOverlay()
	{
		// Decrease the score by half
		QuestionGameState gs = currentQuestion.getGameState();

		// If a incorrect response has not already been entered
		if (!gs.incorrect_response)
		{
			// Flag that we have responded incorrectly in the event that the
			// user navigates back
			gs.incorrect_response = true;
			this.questionScoreModifier = (this.questionScoreModifier < 4) ? this.questionScoreModifier * 2 : 4;

			try
			{
				sb.updateQuestionGameState(gs);

			}
			catch (SQLException e)
			{
				Toast.makeText(getApplicationContext(), "Error saving question game state", Toast.LENGTH_SHORT).show();
			}
		}

		// A first wrong answer shows try again. A second wrong answer on the same question shows
		// the incorrect overlay, whose click leads to the facts screen with result 1.
		if (this.try_again_displayed)
		{
			// They missed the question twice (wrong twice).
			// This was their last attempt. Show the red error.
			showIncorrectOverlay();
		}
		else
		{
			// Give them one more shot
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_answer.getWindowToken(), 0);

			try_again_overlay.setVisibility(View.VISIBLE);
			try_again_overlay.setOnClickListener(this);

			// Mark that we have shown this for the *wrong* answer check method
			this.try_again_displayed = true;
		}

		refreshLayoutViews();
	}

	/**
	 * This is shown when the user gets the answer wrong a second time.
	 */
	private void showIncorrectOverlay()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_answer.getWindowToken(), 0);

		incorrect_overlay.setVisibility(View.VISIBLE);
		incorrect_overlay.setOnClickListener(this);
	}

	/**
	 * Decodes at a reduced size, scales and rotates, then overwrites tempImage as JPEG at quality
	 * 80. Errors are logged and passed on to the caller.
	 */
	public static void StoreCameraImage(Context mContext, File origImage, File tempImage) throws IOException
	{
		try
		{
			Bitmap bm = decodeFile(origImage);
			if (bm == null)
				throw new IOException("Cannot decode " + origImage);
			// rotates photo(if needed)
			// also resizes photo
			bm = ResizePhoto(bm, origImage.getPath());

			FileOutputStream out = new FileOutputStream(tempImage.getAbsolutePath(), false);
			// The stream is closed before the bitmap is recycled. The pixels are no longer needed
			// once compressed.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			bm.recycle();
		}
		catch (Exception e)
		{
			Log.e("AlteRel", "Porblem", e);
			e.printStackTrace();
			throw e;
		}
	}

	private static Bitmap decodeFile(File f)
	{
		Bitmap bitmap = null;
		try
		{
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// This first pass reads only the image bounds; no pixels are decoded.
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// The new size we want to scale to

			int imgH = o.outHeight;
			int imgW = o.outWidth;

			float destHeight = imgH;
			float destWidth = imgW;

			// The longer side is capped at 600 and the other keeps the aspect ratio. Images with
			// both sides at 600 or less keep their size and decode with scale 1.
			if (imgH > 600.0f || imgW > 600.0f)
			{
				if (imgH > imgW)
				{
					destHeight = 600.0f;
					destWidth = (((float) imgW / imgH) * 600.0f);
				}
				else
				{
					destWidth = 600.0f;
					destHeight = (((float) imgH / imgW) * 600.0f);
				}
			}
			int REQUIRED_WIDTH = (int) destWidth;
			int REQUIRED_HEIGHT = (int) destHeight;
			// Find the correct scale value. It should be the power of 2.
			int scale = 1;
			while (true)
			{
				// Doubles scale while another halving would still leave both sides at or above the
				// target. For 3264x2448 the target is 600x450. Scale 4 gives 816x612, and scale 8
				// would give 408 wide, so 4 is kept. ResizePhoto then brings the result to exactly
				// 600x450.
				if (o.outWidth / scale / 2 < REQUIRED_WIDTH || o.outHeight / scale / 2 < REQUIRED_HEIGHT)
					break;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();

		}
		catch (IOException e)
		{
		}

		return bitmap;
	}

	public static Bitmap ResizePhoto(Bitmap image, String path)
	{

		int imgH = image.getHeight();
		int imgW = image.getWidth();

		if (imgH > 600.0f || imgW > 600.0f)
		{
			float destHeight = imgH;
			float destWidth = imgW;

			if (imgH > imgW)
			{
				destHeight = 600.0f;
				destWidth = (((float) imgW / imgH) * 600.0f);
			}
			else
			{
				destWidth = 600.0f;
				destHeight = (((float) imgH / imgW) * 600.0f);
			}
			// Scaling happens before rotation, so the cap applies to the stored orientation. A
			// 600x450 image rotated by 90 comes out as 450x600.
			image = Bitmap.createScaledBitmap(image, (int) destWidth, (int) destHeight, false);
		}

		try
		{
			ExifInterface ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Rotate if needed
			Matrix m = new Matrix();
			// These values are ExifInterface.ORIENTATION_ROTATE_180, ROTATE_90 and ROTATE_270. Any
			// other value leaves the identity matrix, and the bitmap is copied unrotated.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			{
				m.postRotate(180);
				// Setting post rotate to 180
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			{
				m.postRotate(90);
				// Setting post rotate to 90
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				m.postRotate(270);
				// Setting post rotate to 270
			}

			image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);

		}
		catch (IOException e)
		{
			// There was a problem rotating the photo
			Log.e("AlteRel", "Problem", e);
			e.printStackTrace();
		}

		return image;
	}

	public Zone getCurrentZone()
	{
		return this.currentZone;
	}

	public Question getCurrentQuestion()
	{
		return this.currentQuestion;
	}

	/**
	 * The attempt number depends on whether this batch already holds an answer, not on the
	 * question id.
	 */
	private void addZoneQuestionAnswer(ZoneQuestionAnswer z)
	{
		// the first answer is attempt 1, every later one attempt 2
		if( mAnswers.isEmpty() )
			z.setAttempt(1);
		else
		{
			z.setAttempt(2);
		}
		mAnswers.add(z);
	}


}
