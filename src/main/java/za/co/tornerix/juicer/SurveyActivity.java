/*
 * Chooses a questionnaire and runs it as a list dialog of questions. Tapping a question opens an
 * options dialog, and the chosen option becomes that question's response. surveyFile and
 * surveyObjs hold the file and the object list the questionnaire was read from, and the
 * Questionare is taken from an object in that list. Saving therefore writes the whole list, with
 * the answers, back to that file. Each answer is saved when it is chosen, and done saves again
 * before RESULT_OK; cancelling returns RESULT_CANCELED and keeps the answers already saved.
 */
package za.co.tornerix.juicer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the questionnaire of the outlet chosen on the Outlets tab (or the one the backend sent),
 * lets the user answer each question from its options and saves the answers back.
 */
public class SurveyActivity extends AppCompatActivity {

    private Context context;
    private SharedPreferences prefs;
    private List<Object> surveyObjs;
    private Questionare questionare;
    private File surveyFile;
    private MyListDialog surveyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        this.prefs = this.getSharedPreferences("app_storage", Context.MODE_MULTI_PROCESS);

        // The outlet picked on the Outlets tab, else the backend's questionnaire with the survey
        // that tab picked
        surveyFile = new File(context.getFilesDir(), "rep_outlets.json");
        surveyObjs = StaticMethods.readJsonList(surveyFile, Business.class);
        // -1 means unset. Both -1 and an index past the end of rep_outlets.json fall through to
        // questionares.json.
        int outletIndex = prefs.getInt("outlet_index", -1);
        if (outletIndex >= 0 && outletIndex < surveyObjs.size()) {
            questionare = ((Business) surveyObjs.get(outletIndex)).getQuestionare();
        } else {
            surveyFile = new File(context.getFilesDir(), "questionares.json");
            surveyObjs = StaticMethods.readJsonList(surveyFile, Questionare.class);
            int surveyIndex = prefs.getInt("survey_index", -1);
            for (Object obj : surveyObjs) {
                Questionare candidate = (Questionare) obj;
                // The first questionnaire is the default. Any later one whose first question's sid
                // equals survey_index replaces it, so the last match wins: sids 3, 5, 5 with
                // survey_index 5 pick the third.
                if (questionare == null || (!candidate.getQuestions().isEmpty() && candidate.getQuestions().get(0).getSid() == surveyIndex)) {
                    questionare = candidate;
                }
            }
        }

        // This also covers a missing or empty file and an outlet without questions; the activity
        // ends before any dialog is built.
        if (questionare == null || questionare.getQuestions() == null || questionare.getQuestions().isEmpty()) {
            Log.w("myLogsJuicer", "SurveyActivity:onCreate: No Surveys");
            Toast.makeText(context, "No Surveys for Outlet, Please Select a Survey", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        showSurvey();
    }

    private void showSurvey() {
        surveyDialog = new MyListDialog(context, new ArrayList<Object>(questionare.getQuestions()), false);
        surveyDialog.setTitle(questionare.getTitle());
        surveyDialog.setIcon(context, R.drawable.app_icon);
        surveyDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is the Question object itself, so showOptions sets the
                // response on that object.
                showOptions((Question) parent.getAdapter().getItem(position));
            }
        });
        surveyDialog.setPositiveButton(R.string.done_string, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The survey is saved before the result is set and finish runs.
                saveSurvey();
                setResult(Activity.RESULT_OK);
                surveyDialog.dismiss();
                finish();
            }
        });
        surveyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling keeps whatever answers showOptions has already written to the file.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        surveyDialog.show();
    }

    private void showOptions(final Question question) {
        final List<Object> options = new ArrayList<Object>(question.getOptionsList());
        // A question with no options is answered with the app's yes and no strings.
        if (options.isEmpty()) {
            options.add(getString(R.string.yes_string));
            options.add(getString(R.string.no_string));
        }
        final MyInfoListDialog optionsDialog = new MyInfoListDialog(context, options, false);
        optionsDialog.setTitle(question.getQuestion());
        optionsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                question.setResponse((String) parent.getAdapter().getItem(position));
                saveSurvey();
                // Lets the question list redraw with the new response before the options dialog
                // closes.
                surveyDialog.notifyDataSetChanged();
                optionsDialog.dismiss();
            }
        });
        optionsDialog.show();
    }

    private void saveSurvey() {
        // Writes all of surveyObjs back to the file it came from, not just the questionnaire.
        StaticMethods.cloneJsonList(surveyFile, surveyObjs, "SurveyActivity:saveSurvey:" + surveyFile.getName());
    }
}
