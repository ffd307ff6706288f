/*
 * Robolectric tests for SurveyActivity. Each test picks the survey entry in ManagerActivity's
 * navigation drawer and builds the activity from the intent that action started. The tests seed
 * JSON files and preferences, answer the first question through the list dialogs, then read the
 * file back to confirm the response was stored. The cases are a chosen outlet with its own
 * questionnaire, a questionnaire from questionares.json, and neither.
 */
package za.co.tornerix.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.tornerix.juicer.TestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The survey, reached from the launcher's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /**
     * Builds a questionnaire with one question that has exactly two options, so the options dialog
     * should list two items.
     */
    private static Questionare questionare() {
        Questionare questionare = new Questionare("Outlet feedback");
        questionare.addQuestion("Is the product on display?", Arrays.asList("Yes", "No"), 4, 1);
        return questionare;
    }

    private static SurveyActivity openFromDrawer() {
        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        ((NavigationView) manager.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_survey, 0);
        // Reuses the intent the drawer action started, so the survey opens with the same extras it
        // would get from the launcher.
        Intent intent = started(manager);
        return Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
    }

    /**
     * Taps the first question, checks that its options dialog offers two choices, then taps index
     * 1, which is "No".
     */
    private static void answerFirstQuestion(Dialog survey) {
        tapItem((ListView) survey.findViewById(R.id.dialog_listview), 0);
        Dialog options = dialog();
        assertEquals(2, ((ListView) options.findViewById(R.id.dialog_listview)).getAdapter().getCount());
        tapItem((ListView) options.findViewById(R.id.dialog_listview), 1);
    }

    @Test
    public void chosenOutletsSurveyIsAnsweredAndSaved() {
        Business outlet = new Business();
        outlet.setCode("c0de");
        outlet.setName("Corner Shop");
        outlet.setQuestionare(questionare());
        List<Object> outlets = new ArrayList<>();
        outlets.add(outlet);
        // Writes a file holding only this outlet.
        StaticMethods.cloneJsonList(file("rep_outlets.json"), outlets, "test");
        // Outlet index 0 selects the outlet just saved.
        prefs().edit().putInt("outlet_index", 0).apply();

        SurveyActivity survey = openFromDrawer();
        Dialog questions = dialog();
        assertEquals("Outlet feedback", text(questions, R.id.dialog_title));
        answerFirstQuestion(questions);
        // The positive button should save the answers and close the activity with RESULT_OK.
        tap(questions, R.id.dialog_positive_button);

        assertTrue(survey.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        // Reading the file back shows the answer was persisted, not merely held in memory.
        Business saved = (Business) StaticMethods.readJsonList(file("rep_outlets.json"), Business.class).get(0);
        assertEquals("No", saved.getQuestionare().getQuestions().get(0).getResponse());
    }

    @Test
    public void backendQuestionnaireIsUsedWithoutAChosenOutlet() {
        List<Object> list = new ArrayList<>();
        list.add(questionare());
        StaticMethods.cloneJsonList(file("questionares.json"), list, "test");
        // No outlet_index is stored here, so the survey comes from the questionnaire file. The
        // saved answer is still expected on its single entry, at index 0.
        prefs().edit().putInt("survey_index", 4).apply();

        openFromDrawer();
        // The positive button is not pressed; the response is expected in the file after answering
        // alone.
        answerFirstQuestion(dialog());

        Questionare saved = (Questionare) StaticMethods.readJsonList(file("questionares.json"), Questionare.class).get(0);
        assertEquals("No", saved.getQuestions().get(0).getResponse());
    }

    @Test
    public void noQuestionnaireSaysSoAndReturns() {
        // No outlet or questionnaire file is seeded, so there is nothing to show.
        SurveyActivity survey = openFromDrawer();
        // The exact wording of the message is part of the check.
        assertEquals("No Surveys for Outlet, Please Select a Survey", toast());
        assertTrue(survey.isFinishing());
    }
}
