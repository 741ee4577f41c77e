package de.dalvorio.mQuest.reviewResults;

import de.dalvorio.core.mese.util.ComparableFloat;
import de.dalvorio.mQuest.base.I18NTexts;
import de.dalvorio.mQuest.base.SurveyModel;
import de.dalvorio.mQuest.base.businesslogic.acl.DefaultMutableACLSource;
import de.dalvorio.mQuest.base.businesslogic.core.Core;
import de.dalvorio.mQuest.base.businesslogic.exception.MQuestBusinessException;
import de.dalvorio.mQuest.base.businesslogic.impl.ISurveyModelProvider;
import de.dalvorio.mQuest.base.businesslogic.model.IBChoiceAnswer;
import de.dalvorio.mQuest.base.businesslogic.model.IBQuestion;
import de.dalvorio.mQuest.base.businesslogic.model.IBQuestionnaire;
import de.dalvorio.mQuest.base.businesslogic.model.IBResponse;
import de.dalvorio.mQuest.base.businesslogic.model.IBResult;
import de.dalvorio.mQuest.base.businesslogic.model.Survey;
import de.dalvorio.mQuest.base.businesslogic.model.impl.BQuestion;
import de.dalvorio.mQuest.base.businesslogic.model.impl.QuestionVariable;
import de.dalvorio.mQuest.base.config.AbstractQuestioningBaseFactory;
import de.dalvorio.mQuest.base.config.MQuestConfiguration;
import de.dalvorio.mQuest.base.dao.IReviewDAO;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Business logic for reviewing and editing the responses of a recorded result. Every lookup goes
 * through the Core built in the constructor.
 */
public class ResultReviewBL implements ISurveyModelProvider{
	
	private final Core di;
	

	private final IReviewDAO reviewDao;

	public ResultReviewBL() {
		AbstractQuestioningBaseFactory baseFactory = AbstractQuestioningBaseFactory.getInstance();
		// This object is passed to Core as its survey model provider, and survey() returns null.
		this.di = Core.build(this, baseFactory);
		this.reviewDao = baseFactory.getReviewDAO();
	}
	
	/**
	 * Builds a question ready for display in review. It attaches the stored response, replaces
	 * expressions in the header and text, and loads images. Choices are prepared for every type
	 * except info texts.
	 */
	public IBQuestion getPreparedQuestion4Review(int questionIndex,  
													IBQuestionnaire questionnaire,
													IBResult result){
		
		IBQuestion question = (IBQuestion)this.di.questionnaireDao().getQuestion(questionIndex, questionnaire);
		IBResponse response = this.di.resultDao().getResponse(questionnaire.getQuestionnaireId(), result, -1L, questionIndex);
		question.setResponse(response);
		
		// The header is assembled first and then has its expressions replaced with the result's
		// values, the same as the question text below.
		String headerText = SurveyModel.getQuestionHeaderText(question, questionnaire, di.propertyDao());
		headerText = this.di.expressionBL().getReplacedExpressionsText(headerText, questionnaire, result);
		question.setHeader( headerText );
		
		String text = question.getText();
		text = this.di.expressionBL().getReplacedExpressionsText(text, questionnaire, result );
		question.setText( text );
		
		this.di.questionnaireDao().loadQuestionImages(questionnaire.getQuestionnaireId(), question);
		
		// type 5 is an info text without choices
		if( question.getType() != 5 ){
			// Order matters. Choices are built with the stored response, then ordered and
			// preselected, then get their texts replaced. Empty ones are removed last, and only
			// when the configuration hides them.
			question.setAllChoiceAnswers( this.di.choiceAnswerBL().getAllPreparedChoiceAnswers(questionnaire, question, result, response));
			this.di.choiceAnswerBL().orderAndPreselectAllChoiceAnswers(-1L, question, response, result, 0);
			this.di.expressionBL().replaceChoiceAnswerTexts(questionnaire, result, (IBChoiceAnswer[]) question.getChoices());
			if( !MQuestConfiguration.showEmptyAnswers ){
				question.setAllChoiceAnswers( this.di.choiceAnswerBL().removeEmptyChoiceAnswers(question) );
			}
		}
		
		// Review offers only two commands, previous and edit. Any default commands are replaced.
		Hashtable commands = new Hashtable();
		commands.put(new Integer(2), I18NTexts.getI18NText("APPLICATION_COMMAND_PREVIOUS_LABEL"));
		commands.put(new Integer(21), I18NTexts.getI18NText("APPLICATION_COMMAND_EDIT_LABEL"));
		question.setCommands(commands);
		
		((BQuestion)question).setQuickclick(false);
		
		return question;
	}
	
	/**
	 * Validates and stores an edited response together with its review record. Info texts (type 5)
	 * are neither validated nor stored. A failed validation throws before anything is written.
	 */
	public void updateResponse(IBQuestionnaire questionnaire, IBQuestion question, IBResult result, IBResponse response) throws MQuestBusinessException{
		
		if( question.getType() != 5 ){
			this.di.validationBL().validate(questionnaire, result, question, response);
			
			if(question != null && response != null && question.getType()==4 && question.getChoiceType() != 26 && question.getChoiceType() != 25){
				String responseText=response.getResponseText();
				// Null or empty text is stored unchanged. Only float questions outside choice
				// types 25 and 26 are normalized.
				if(responseText!=null && !responseText.equals("")){
					/* for normal FLOAT QUESTION, the response is kind of special   if there's something like 2.0 in the answer, then it will be written back to the response as 2.0, this is wrong, 
					 *  as here we only need 2, here we use ComparableFloat.toString to finish convert it from double to String so that we will get answer like 2 not 2.0
					 */
					responseText=new ComparableFloat(responseText).toString(true);
					response.setResponseText(responseText);
				}
			}
			
			
			// Storing the response and updating the review record share one transaction. It is
			// only marked successful after both succeed. The finally block always ends it, so a
			// failure in either step leaves it unmarked.
			AbstractQuestioningBaseFactory.getInstance().getMQuestTransactionManager().startTansaction();
			try {
					this.di.resultDao().storeResponse(result, response, questionnaire.getQuestionnaireId());
					String deviceId=AbstractQuestioningBaseFactory.getInstance().getQuestioningEnvAdaptor().getDeviceId();
					
					String interviewerId=result.getInterviewer();
					IReviewDAO reviewDAO=AbstractQuestioningBaseFactory.getInstance().getReviewDAO();
					
					// The review record is keyed by variable name and result persist id.
					// existsReviewForResponse looks records up by the same pair.
					reviewDAO.updateOrCreateReviewData(question.getVarname(), questionnaire.getQuestionnaireId(), questionnaire.getVersion(), deviceId, interviewerId, result.getPersistId());
					
					AbstractQuestioningBaseFactory.getInstance().getMQuestTransactionManager().setTransactionSuccessful();	
			}finally{
				AbstractQuestioningBaseFactory.getInstance().getMQuestTransactionManager().endTransaction();
			}
		}
	}
	
	
	/**
	 * Removes all INFOTEXT-Question IDs from the given response sequence.
	 * @param questionnaire The questionnaire the result contains
	 * @param responseSequence The sequence of response IDs.
	 * @return A modified sequence of response IDs without any INFOTEXT-Question ID within it..
	 */
	public Integer[] getFilteredResponseSequence(IBQuestionnaire questionnaire, int[] responseSequence) {
		// A null sequence yields an empty array. Order and duplicates are kept, and only type 5
		// entries are dropped.
		Vector responseSequenceTmp = new Vector();
		if (responseSequence!=null) {
			for (int i = 0; i < responseSequence.length; i++) {
				int responseID = responseSequence[i];
				IBQuestion question = (IBQuestion)this.di.questionnaireDao().getQuestion(responseID, questionnaire);
				if (question.getType()!=5) {
					responseSequenceTmp.addElement(new Integer(responseID));
				}
			}
		}
		
		Integer[] retVal = new Integer[responseSequenceTmp.size()];
		
		return (Integer[])responseSequenceTmp.toArray(retVal);
	}
	
	/**
	 * Finds out if a review exists for a certain question of an recorded result of a
	 * survey.
	 * @param questionnaire The questionnaire which the result belongs to.
	 * @param result The result which contains the questions data set.
	 * @param questionID The ID of the question which is searched for a review.
	 * @return <code>true</code> if a review exists for the specified question/result combination.<br>
	 * 		   <code>false</code> otherwise.
	 */
	public boolean existsReviewForResponse(IBQuestionnaire questionnaire, IBResult result, int questionID) {
		IBQuestion question = (IBQuestion)this.di.questionnaireDao().getQuestion(questionID, questionnaire);
		// Any stored review record for this result and variable name counts, whatever its content.
		return this.reviewDao.getReviewDataByResultIdAndVarname(result.getPersistId(), question.getVarname())!=null;
	}

	/**
	 * Returns a question text including its variable name in format: [Varname] Text.
	 * @param questionnaire The questionnaire the question belongs to.
	 * @param questionID The ID of the question where the text should be created from.
	 * @return A question text including its variable name in format: [Varname] Text.
	 */
	public String getQuestionTextIncludingVarname(IBQuestionnaire questionnaire, int questionID) {
		IBQuestion question = (IBQuestion)this.di.questionnaireDao().getQuestion(questionID, questionnaire);
		// Variable name "Q1" and text "Age?" give "[Q1] Age?".
		return "["+question.getVarname()+"] "+question.getText();
	}
	
	/**
	 * Returns a string representation of the response for a certain question id.
	 * In case the response represents a multiple choice question, a list of selected
	 * choices is returned.
	 * In case the response is an open ended question the resonse is returned verbatim.
	 * In case of picture response, media exists/noes not exist is returned.
	 * 
	 * @param questionnaire The questionnaire the question belongs to.
	 * @param result The result which contains the response.
	 * @param questionID The ID of the question a string representation is build for.
	 * @return A string representation of the response for a certain question id.
	 */
	public String getResponseAsText(IBQuestionnaire questionnaire, IBResult result, int questionID) {
		IBQuestion question = (IBQuestion)this.di.questionnaireDao().getQuestion(questionID, questionnaire);
		IBResponse response = this.di.resultDao().getResponse(questionnaire.getQuestionnaireId(), result, -1L, questionID);
		// Question types not handled in the switch (for example 5) return an empty string.
		String preText = "";
        String postText = "";
        
        String returnText = "";

        switch (question.getType()) {
				case 1:
				case 2:
					// The variable carries only the question id, which is all getValue4QuestVar
					// needs here to resolve the response value.
					QuestionVariable varMock = new QuestionVariable();
					varMock.setQuestionId(question.getQuestionId());
					String responseVarValue = this.di.responseValueBL().getValue4QuestVar(questionnaire, result, varMock, true);
					returnText = I18NTexts.getI18NText("ANSWER")+ responseVarValue ;
					break;
				case 3:
				case 4:
					returnText = I18NTexts.getI18NText("ANSWER") + response.getResponseText();
					break;
				case 8:
			        // A media choice type outside this list gets no prefix, only the exists text.
			        switch (question.getChoiceType()) {
			        case 13:
			        	preText = "PICTURE: ";
			            break;
			        case 12:
			            preText = "AUDIO: ";
			            break;
			        case 14:
			            preText = "VIDEO: ";
			            break;
			        case 29:
			            preText = "FILE: ";
			            break;
					case 21:
						preText = "LOCATION: ";
						break;
			        case 18:
			            preText = "NOTE: ";
			            break;		            
			        }	
			        // Only whether the text is blank after trimming is shown, never its content.
			        // This requires a non-null response text.
			        if (response.getResponseText().trim().length() > 0) {
			        	postText = I18NTexts.getI18NText("EXISTS");
			        } else {
			        	postText = I18NTexts.getI18NText("EXISTS_NOT");
			        }
					returnText = preText+postText;
					break;
				case 7:
				case 11:
					QuestionVariable questVar = new QuestionVariable();
					
					questVar.setQuestionId(question.getQuestionId());
					String value4QuestVar = this.di.responseValueBL().getValue4QuestVar(questionnaire, result, questVar, true);
					returnText = I18NTexts.getI18NText("ANSWER")+ value4QuestVar;
					break;
		}
        return returnText;
	}

	/**
	 * This method determines the AcL for the given question within the review process
	 * @param questionnaire
	 * @param question
	 * @param result
	 * @return the determined AcL
	 * @throws MQuestBusinessException 
	 */
	public DefaultMutableACLSource getACLSourceForQuestion(IBQuestionnaire questionnaire, IBQuestion question, IBResult result) throws MQuestBusinessException {
		return this.di.aclBL().getQuestionAclSource(questionnaire, result, question);	
	}

	@Override
	public Survey survey() {
		return null;
	}
}
