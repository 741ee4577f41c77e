package de.dalvorio.mQuestSurvey.adaptor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.dalvorio.mQuest.base.businesslogic.acl.DefaultMutableACLSource;
import de.dalvorio.mQuest.base.businesslogic.exception.MQuestBusinessException;
import de.dalvorio.mQuest.base.businesslogic.model.IBQuestion;
import de.dalvorio.mQuest.base.businesslogic.model.IBQuestionnaire;
import de.dalvorio.mQuest.base.businesslogic.model.IBResponse;
import de.dalvorio.mQuest.base.businesslogic.model.IBResult;
import de.dalvorio.mQuest.base.businesslogic.model.impl.QuestionVariable;
import de.dalvorio.mQuest.base.dao.IQuestionnaireDAO;
import de.dalvorio.mQuest.base.dao.IResultsDAO;
import de.dalvorio.mQuest.base.dao.ITaskDAO;
import de.dalvorio.mQuest.base.ui.model.ISurveyElement;
import de.dalvorio.mQuest.reviewResults.ResultReviewBL;
import de.dalvorio.mQuestSurvey.context.MQuest;
import de.dalvorio.mQuestSurvey.review.ResponseReviewListItemModel;
import de.dalvorio.mQuestSurvey.ui.controller.IQuestionTypeController;
import de.dalvorio.mQuestSurvey.ui.utils.IntentBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding one review session: the questionnaire, the result and the
 * question currently being edited.
 */
public class ResultReviewController implements IQuestionTypeController{

	private static ResultReviewController singleton;
	
	private final ResultReviewBL resultReviewBL = new ResultReviewBL();
	
	private IBQuestionnaire questionnaire;
	private IBResult result;
	private IBQuestion question;
	
	private Activity context;
	
	/**
	 * Field initializers run before any context is set, so getInstance is called with null here.
	 */
	private final IQuestionnaireDAO qnnaireDao=MQuest.getInstance(context).getBaseFactory().getQnnaireDAO();
	private final IResultsDAO resultsDao=MQuest.getInstance(context).getBaseFactory().getResultsDAO();
	private ITaskDAO taskDAO=MQuest.getInstance(context).getBaseFactory().getTaskDAO();
	
	public static synchronized ResultReviewController getInstance(){
		if( singleton == null ){
			singleton = new ResultReviewController();
		}
		return singleton;
	}
	
	/**
	 * The next getInstance builds a fresh controller with no session state.
	 */
	public static void cleanInstance() {
		singleton = null;
	}
	
	private ResultReviewController(){
		
	}
	
	/**
	 * Must be called before any other method. The questionnaire is found by the name stored for
	 * the task, not by the result.
	 */
	public void initialize(String taskId, int resultId){
		this.result=this.resultsDao.getResult(resultId);
		String qnnaireName=this.taskDAO.loadQuestionnaireName(taskId);
		this.questionnaire=this.qnnaireDao.getQuestionnaire(qnnaireName, null);
	}
	
	/**
	 * This is called to start the result review.
	 * @param questionID The index of the question which should be reviewed and, 
	 * 					 in case an other question is reviewd, the index of the
	 * 					 question which should be reviewed now.
	 * @param context The base activity.
	 */
	public void startResponseUpdateForQuestion(int questionID, Activity context) {
		this.context = context;
		
		// The prepared question is kept. updateResponse later stores the edited response against
		// it.
		question = this.resultReviewBL.getPreparedQuestion4Review(questionID, this.questionnaire, this.result);
		Intent intent = IntentBuilder.getIntentForSurveyElementType(context, question);
		Bundle b = new Bundle();
		b.putInt("questionActivityContext", 2);
		intent.putExtras(b);
		// Starting the activity is posted to the UI thread, so this method may be called from a
		// background thread. The caller's onActivityResult receives request code 204.
		this.context.runOnUiThread(new Runnable() {
			public void run() {
				// Reads the field when the runnable runs, so a setContext call before then changes
				// which activity starts it.
				ResultReviewController.this.context.startActivityForResult(intent, 204);
			}
		});
	}

	@Override
	public void setContext(Activity context) {
		this.context = context;		
	}




	@Override
	public IBQuestionnaire getQuestionnaire() {
		return questionnaire;
	}


	@Override
	public IBQuestion getCurrentSurveyElement() {
		return question;
	}

	@Override
	public int getRecordResultID() throws MQuestBusinessException {
		return this.result.getPersistId();
	}

	@Override
	public int getDataSetStatus() {
		return result.getStatus();
	}

	public IBResult getResult() {
		return result;
	}

	/**
	 * Builds the list model of the reviewable responses of the current result.
	 * @return the list to display in the ListView
	 */
	public List<ResponseReviewListItemModel> getResponseReviewListModel() {
		
		List<ResponseReviewListItemModel> retVal = new ArrayList<ResponseReviewListItemModel>();
		
		// List entries follow the result's response order with info texts removed.
		Integer[] responseSequence = this.resultReviewBL.getFilteredResponseSequence(this.questionnaire, this.result.getResultSequence());
		
		// Unboxing cannot fail because the filtered sequence holds no null elements.
		for (int questionId : responseSequence) {
			retVal.add(new ResponseReviewListItemModel(questionId
													 , this.resultReviewBL.existsReviewForResponse(this.questionnaire, this.result, questionId)
													 , this.resultReviewBL.getQuestionTextIncludingVarname(this.questionnaire, questionId)
													 , this.resultReviewBL.getResponseAsText(this.questionnaire, this.result, questionId)
													 ));
		}
		
		return retVal;
	}

	/**
	 * Returns a string representation of the response of question for a certain question id.
	 * In case the response represents a multiple choice question, a list of selected
	 * choices is returned.
	 * In case the response is an open ended question the resonse is returned verbatim.
	 * In case of picture response, media exists/noes not exist is returned.
	 * 
	 * @param questionId The id of the question the response should be returned for.
	 * @return A string representation of the response
	 */
	public String getResponseAsText(int questionId) {
		return this.resultReviewBL.getResponseAsText(this.questionnaire, this.result, questionId);
	}	
	
	/**
	 * Has to be called to store the modified response after editing a response.
	 * @param response A response containing the formerly editted response.
	 * @throws MQuestBusinessException if validating the response fails
	 */
	public void updateResponse(IBResponse response) throws MQuestBusinessException {
		// Uses the question from the last startResponseUpdateForQuestion call.
		this.resultReviewBL.updateResponse(this.questionnaire, this.question, this.result, response);
	}


	@Override
	public String getQnnaireName() {
		// Returns the questionnaire id, which is also the name passed to getQuestionnaire.
		return this.questionnaire.getQuestionnaireId();
	}
	
	
	
	/*
	 * Interface methods not needed by the review function
	 **/

	@Override
	public boolean surveyRunsInspection() {
		// not needed by the review function (per definition)
		return false;
	}

	@Override
	public DefaultMutableACLSource getACLList(ISurveyElement element) throws MQuestBusinessException {
		// The element must be an IBQuestion.
		return this.resultReviewBL.getACLSourceForQuestion(this.questionnaire, (IBQuestion)element, this.result);
	}

	@Override
	public String getMediaVarname() {
		return this.question.getVarname();
	}



	/*
	 * Not supported Methods
	 */

	@Override
	public boolean isTrainingMode() {
		return false;
	}

	@Override
	public QuestionVariable getQuestionVariable(String var) {
		return null;
	}

	@Override
	public IBResponse getResponse(int questionId) {
		return null;
	}

	@Override
	public long getQningId() {
		return -1L;
	}

	@Override
	public String getReplacedExpressionText(String header) {
		return header;
	}

	@Override
	public String getTaskId() {
		// Null until initialize has loaded a result.
		return this.result!=null ? this.result.getCorrespondingTaskId() : null;
		 
	}

	@Override
	public boolean isAdoptResulsEnabled() {
		return false;
	}

	@Override
	public String getInterviewCancelPassword() {
		// not needed by the review function (per definition)
		return null;
	}
	
	
}
