/*
 * Turns a navigation command on the current survey element into a CommandResult holding the next
 * element id (-1 for none), an optional survey status, an overview-validation flag and an optional
 * validation message. getCommandResult handles survey-level and leave/cancel commands for any
 * element, and hands other commands by element category to the composite logic,
 * handleCommandOnChapter or handleCommandOnQuestion. The handlers read the questionnaire, result
 * and path cache of the survey held by the dependency-injection model. Many commands also change
 * that result before returning: they prune the result sequence tree, set the result status, set or
 * clear the dynamic context, or update the semicomplete-chapter map. In several branches the next
 * id must be computed before that pruning, so the order of calls matters.
 */
package de.dalvorio.mQuest.base.businesslogic.impl;

import de.dalvorio.core.mese.util.StringUtil;
import de.dalvorio.mQuest.adaptor.IMQuestLoggingAdaptor;
import de.dalvorio.mQuest.base.ElementPropertiesReader;
import de.dalvorio.mQuest.base.businesslogic.di.DependencyInjection;
import de.dalvorio.mQuest.base.businesslogic.exception.MQuestI18nMessageException;
import de.dalvorio.mQuest.base.businesslogic.model.BChapterChoice;
import de.dalvorio.mQuest.base.businesslogic.model.DynamicChapterIteration;
import de.dalvorio.mQuest.base.businesslogic.model.IBChapterResponse;
import de.dalvorio.mQuest.base.businesslogic.model.IBQuestion;
import de.dalvorio.mQuest.base.businesslogic.model.IBQuestionnaire;
import de.dalvorio.mQuest.base.businesslogic.model.IBResponse;
import de.dalvorio.mQuest.base.businesslogic.model.IBResult;
import de.dalvorio.mQuest.base.businesslogic.model.Survey;
import de.dalvorio.mQuest.base.businesslogic.model.hierarchy.NavigationContext;
import de.dalvorio.mQuest.base.businesslogic.model.impl.Chapter;
import de.dalvorio.mQuest.base.businesslogic.model.impl.CondtionsValidTO;
import de.dalvorio.mQuest.base.businesslogic.model.impl.IBChapter;
import de.dalvorio.mQuest.base.config.AbstractLoggingAdaptorFactory;
import de.dalvorio.mQuest.base.config.AbstractQuestioningBaseFactory;
import de.dalvorio.mQuest.base.ui.model.IChoice;
import de.dalvorio.mQuest.base.ui.model.ICompositeResponse;
import de.dalvorio.mQuest.base.ui.model.IMessage;
import de.dalvorio.mQuest.base.ui.model.ISurveyElement;
import de.dalvorio.mQuest.base.ui.model.ISurveyElementResponse;
import de.dalvorio.mQuest.mese.types.QuestionType;

import java.util.Hashtable;

public class CommandHandlerBL {
    /**
     * Shared by all instances; used only for error reports about missing contexts, invalid
     * iteration selections and unhandled chapter commands.
     */
    private static final IMQuestLoggingAdaptor log = AbstractLoggingAdaptorFactory.get(CommandHandlerBL.class);
    /**
     * The single source of DAOs, model and business-logic services; each handler resolves its
     * collaborators through it at call time instead of keeping them in fields.
     */
    private final DependencyInjection di;

    public CommandHandlerBL(DependencyInjection di) {
        super();
        this.di = di;
    }
    
    /**
     * Only used for the title of the post-condition validation message built in the
     * forward-navigation branch.
     */
    private String i18n(String i18nKey){
    	return di.dao().propertyDao().getI18NText(i18nKey);
    }

    /**
     * Dispatches a navigation command either to a survey-level handling or,
     * depending on the category of the element, to the composite-, chapter- or question-handling.
     *
     * @return the command result holding the next element ID, or -1 if there are no more elements
     */
    public CommandResult getCommandResult(int command,
    			ISurveyElementResponse response, ISurveyElement element, Survey survey) {
    	
    	// The category is computed for every command, including the survey-level ones below that
    	// never read it.
    	final QuestionType.Category category = QuestionType.getCategory(element);
    	
    	// A fresh result has nextElementId -1 and null status, flag and message, so a branch that
    	// sets only nextElementId leaves the other fields unset.
    	CommandResult rslt = new CommandResult();
    	
    	// Survey-level commands are tested before the category, so they apply to any element type;
    	// commands 14 and 3 both call handleExitSurveyCmd and differ only in the status they
    	// report (2 versus 5).
    	if (command == 14){
    		
    		rslt.nextElementId = this.di.bl().surveyEndBL().handleExitSurveyCmd(survey, element);
        	rslt.surveyStatus = 2;

    	} else if (command == 4){

    		rslt.nextElementId = this.di.bl().surveyEndBL().handlePauseSurveyCommand(survey, element);
    		rslt.surveyStatus = 3;
    		
    	} else if (command == 3){

    		rslt.nextElementId = this.di.bl().surveyEndBL().handleExitSurveyCmd(survey, element);
        	rslt.surveyStatus = 5;
        	
    	} else if (command == 30
    			|| command == 43 ){

    		// Commands 30 and 43 share the same cancel-chapter handling.
    		rslt.nextElementId = this.di.bl().chapterBL().handleCancelChapter(element, survey);
    		
    	} else if (command == 18){
    		
    		rslt.nextElementId = this.di.bl().chapterBL().handlePauseChapterOn(element);
    		
    	} else if (command == 36){

    		rslt.nextElementId = this.handleLeaveChapterOn(element);
    		
    	} else if (command == 37){

    		rslt.nextElementId = this.handleLeaveIterationOn(element);
    		
    	} else {
    		
    		// The response is cast to the type that matches the category; a response of another
    		// type would raise a ClassCastException here.
    		switch (category) {
    		
    		case COMPOSITE:
    			// The composite handler builds its own CommandResult, which replaces the default
    			// one created above.
    			rslt = this.di.bl().compositeBL().handleCommandOnComposite(
    						command, element, (ICompositeResponse)response);
    			break;

    		case CHAPTER:
    			rslt = this.handleCommandOnChapter(command, element, (IBChapterResponse)response);
    			break;
    			
    		default:
    			// Every category other than COMPOSITE and CHAPTER is treated as a question, and
    			// the element is later cast to IBQuestion.
    			rslt = this.handleCommandOnQuestion(command, element, (IBResponse)response);
    			break;
    		}
    	}
    	return rslt;
	}    

    /**
     * Handles a navigation command on a question: validates the input on forward navigation
     * and determines the next element to show.
     */
    public CommandResult handleCommandOnQuestion(int command, ISurveyElement element, IBResponse response) {
    	
    	final CommandResult rslt = new CommandResult();
		
    	final Survey survey = this.di.model().survey();
		
		// Without a survey in the model there is nothing to navigate, so the default -1 is
		// returned with no status.
		if (survey == null){
			rslt.nextElementId = -1;
			return rslt;
		}
		
    	IBQuestionnaire iBQuestionnaire = null;
    	IBResult iBResult = null;
    	Hashtable pathCache = null;
    	IBQuestion iBQuestion = null;
    	
		iBQuestionnaire = survey.getQuestionnaire();
		iBResult = survey.getResult();
		pathCache = survey.state().pathCache();
		// The element must be an IBQuestion; the cast is made before the command is checked, so it
		// applies to every command.
		iBQuestion = (IBQuestion) element;
		
    	// Commands 26 and -1 remove only this question from the result sequence tree (flag false,
    	// while chapters pass true), mark the result with status 4 and report survey status 3.
    	// Command 27 below does the same.
    	if (command == 26 || command == -1) {

    		this.di.bl().sequenceBL().removeElementIdFromResultSequenceTree(iBQuestionnaire, iBResult, iBQuestion.getSurveyElementId(), false);
    		iBResult.setStatus(4);
    		rslt.surveyStatus = 3;
    		// = end of survey-execution
    		rslt.nextElementId = -1;
            return rslt;
            
		} else if(command == 7){
			// Passing 0 instead of the current id makes the sequence search start from the
			// beginning rather than after this question; commands 170 and 16 do the same.
			rslt.nextElementId = this.di.bl().sequenceBL().getFollowingShowableElement(0,
	                iBQuestionnaire, iBResult, pathCache);
            return rslt;
            
		} else if(command == 170){
			rslt.nextElementId = this.di.bl().sequenceBL().getFollowingShowableElement(0,
	                iBQuestionnaire, iBResult, pathCache);
            return rslt;
            
    	} else if (command == 10) {
            // Moves past the current question without validating or storing its response.
            rslt.nextElementId = this.di.bl().sequenceBL().getFollowingShowableElement(iBQuestion.getSurveyElementId(),
                    iBQuestionnaire, iBResult, pathCache);
            return rslt;
            
		} else if (command == 20) {
			
			// The response is stored without validation. The pre-goto question id is fetched once
			// and then used both as the quick test's first question and as the next element.
			this.di.bl().responseValueBL().modifyUIN(iBQuestionnaire.getQuestionnaireId(), iBQuestion, iBResult, response);

    		final int nextPreGoToQuestionId = this.di.bl().quickTestBL().getNextPreGotoQuestionId();
    		this.di.bl().quickTestBL().setFirstQnOfQuickTest(nextPreGoToQuestionId);
			
			rslt.nextElementId = nextPreGoToQuestionId;
            return rslt;
            
    	} else if (command == 1) {

			// Preset to the current question so that, if an exception is thrown before a target is
			// found, the caller stays on this question and gets the validation message.
			rslt.nextElementId = element.getSurveyElementId();
			try {

				// Questions of type 5 and hidden UI questions skip validation and storing, but
				// they still reach the global-variable update and the post-condition check.
				if (iBQuestion.getType() != 5
						&& !ElementPropertiesReader.isHiddenUiQuestion(iBQuestion, this.di)) {
					// Validation runs before modifyUIN, so an MQuestI18nMessageException raised
					// here jumps to the catch without storing the response.
					this.di.bl().validationBL().validate(iBQuestionnaire, iBResult, iBQuestion, response);

					this.di.bl().responseValueBL().modifyUIN(iBQuestionnaire.getQuestionnaireId(), iBQuestion, iBResult, response);
				}

				// Runs after the response is stored, so the global variable reads the updated
				// result.
				this.di.bl().globalVarBL().setResponseToGlobalVar(iBQuestionnaire, iBResult, iBQuestion);

				// While a quick test is heading for its goto target, post-conditions and the
				// regular sequence are bypassed.
				if (this.di.bl().quickTestBL().isQuickTestActive() && !this.di.bl().quickTestBL().isGotoTargetReached()) {
					rslt.nextElementId = this.di.bl().quickTestBL().getNextPreGotoQuestionId();
					return rslt;
				}

				// A non-null result overrides the regular sequence with its gotoQuest. A non-empty
				// validationtext is then thrown and caught below, so the caller receives gotoQuest
				// as the next id together with the message, not the current question.
				final CondtionsValidTO validOb = this.di.bl().conditionBL().checkPostConditions(iBQuestion,
						iBQuestionnaire, iBResult, pathCache);

				if (validOb != null) {
					rslt.nextElementId = validOb.gotoQuest;
					if (!StringUtil.isNullOrEmptyString(validOb.validationtext))
						throw new MQuestI18nMessageException(i18n("CONDTION_VALIDATION_TITLE"),
								validOb.validationtext, 2);
				} else
					rslt.nextElementId = this.di.bl().sequenceBL().getFollowingShowableElement(iBQuestion.getSurveyElementId(),
							iBQuestionnaire, iBResult, pathCache);

				// Once the goto target has been reached, the quick test may replace whatever
				// target was found above.
				if (this.di.bl().quickTestBL().isQuickTestActive() && this.di.bl().quickTestBL().isGotoTargetReached())
					rslt.nextElementId = this.di.bl().quickTestBL().postGotoTargetAction(rslt.nextElementId, survey);
			} catch (MQuestI18nMessageException x) {
				// Turns the caught exception into the message the UI shows; the next id keeps
				// whatever value was set before the throw.
				rslt.validationMessage = MessageBuilder.buildMessageFromException(x);
			}
    		
            return rslt;
    	
    	} else if (command == 2) {

    		// The previous element is looked up before the current question is removed, because
    		// the removal changes the sequence tree the lookup walks.
    		int prevSrvelId = this.di.bl().sequenceBL().getPreviousShowableElementId(
    				iBQuestion.getSurveyElementId(), iBResult, iBQuestionnaire, pathCache);
    		
    		final int followingQuestionId = iBQuestion.getSurveyElementId();

       	 	// Taking the question out of the answered path means it will be treated as not yet
       	 	// visited when the user comes forward again.
       	 	this.di.bl().sequenceBL().removeElementIdFromResultSequenceTree(iBQuestionnaire, iBResult, followingQuestionId, false);

       	 	// no previous element: stay on the current question
       	 	if (prevSrvelId == -1) {
       	 		prevSrvelId = iBQuestion.getSurveyElementId();
       	 	}
            
			int nextQnIdAftrQuickTest;
			// An active quick test may redirect backward navigation, given both the current id and
			// the computed previous id.
			if (this.di.bl().quickTestBL().isQuickTestActive()) {
				nextQnIdAftrQuickTest = this.di.bl().quickTestBL().handlePrevious(iBQuestion.getSurveyElementId(), prevSrvelId);
			} else {
				nextQnIdAftrQuickTest = prevSrvelId;
			}
		
			rslt.nextElementId = nextQnIdAftrQuickTest;
            
			return rslt;
            
    	} else if (command == 16) {
			
			rslt.nextElementId = this.di.bl().sequenceBL().getFollowingShowableElement(0,
	                iBQuestionnaire, iBResult, pathCache);
            return rslt;
            
    	} else if (command == 17) {

			// With an active chapter validation, resuming goes to the chapter under validation
			// rather than to the paused question. For example, a currently validated chapter id of
			// 0 yields -1, while an id of 57 yields 57.
			if (iBResult.getChapterValidation() != null
					&& iBResult.getChapterValidation().hasActiveValidations()) {
				// in case of multilevel-chapter-rework:
				if (iBResult.getChapterValidation()
						.getActiveValidation().getCurrentValidatedChpId() == 0)
				{
					rslt.nextElementId = -1;
        			return rslt;
				} else {
					// rework chapter-path
    				rslt.nextElementId = iBResult.getChapterValidation()
						.getActiveValidation().getCurrentValidatedChpId();
        			return rslt;
				}
				
			}
    		// Otherwise resumes at the paused question. If no valid dynamic context can be found
    		// for it, the stored element context is cleared so that no stale iteration carries
    		// over.
    		rslt.nextElementId = iBResult.getPausedQuestionID();
    		// update the active dynamic-chapter-iteration ...
			if (!new HierarchyBL(this.di)
					.findDynamicContext(rslt.nextElementId).isValid()) {
				this.di.bl().dynamicChapterBL().clearSurveyElementContext(iBResult);
			}
    		return rslt;
    		
        } else if (command == 27) {
        	
			// Same effect as commands 26 and -1: the question is pruned, the result gets status 4
			// and the survey status is 3.
			this.di.bl().sequenceBL().removeElementIdFromResultSequenceTree(iBQuestionnaire, iBResult, iBQuestion.getSurveyElementId(), false);
			iBResult.setStatus(4);
			rslt.surveyStatus = 3;
    		rslt.nextElementId = -1;
            return rslt;

        } else if (command == 33) {
            
    		final int currSrvelId = element.getSurveyElementId();

        	// Inspection mode moves by the inspection order, not by the questioning sequence;
        	// command 34 below goes backward the same way.
        	rslt.nextElementId = this.di.bl().inspectionBL().getElementAfter(currSrvelId);
            return rslt;

        } else if (command == 34) {
            
    		final int currSrvelId = element.getSurveyElementId();

        	rslt.nextElementId = this.di.bl().inspectionBL().getElementBefore(currSrvelId);
            return rslt;

    	} else {

    		// Any other command keeps the user on the current question.
    		rslt.nextElementId = iBQuestion.getSurveyElementId();
            return rslt;
    	}
    }

    /**
     * @param command 
     * @param element 
     * @param response 
     * @return the command result holding the next element ID, or -1 if there are no more elements
     */
    public CommandResult handleCommandOnChapter(int command, ISurveyElement element, IBChapterResponse response) {
    	
    	// Not final because cases 19 and 1 replace it with the result of the branch-selection
    	// handling.
    	CommandResult rslt = new CommandResult();
		
		final Survey survey = this.di.model().survey();
		
		if (survey == null) {
			rslt.nextElementId = -1;
			return rslt;
		}
		
    	// The raw command is first mapped through the legacy mapping, which uses the response, and
    	// then possibly altered by inspection handling; the switch uses only the final commandId.
    	final int navCmd = this.di.bl().commandBL().mapLegacyNavigationCommand(command, response);
		
    	IBQuestionnaire iBQuestionnaire = null;
    	IBResult iBResult = null;

		iBQuestionnaire = survey.getQuestionnaire();
		iBResult = survey.getResult();

		final int commandId = this.di.bl().inspectionBL().handleInspectionOnChapter(navCmd, response);
	
		switch (commandId) {

		case 2:
	        // The element before the overview is computed first. handleSelectNavigationBranch then
	        // runs for its side effects, such as pruning the overview from the sequence tree, and
	        // its returned result is discarded.
	        if (QuestionType.isSurveyElementOfTypeChapterOverview(element.getType())) {
	        	
	        	rslt.nextElementId = this.di.bl().chapterBL().getSurveyElementIdBeforeChapterOverview(
	        			element.getSurveyElementId(), iBResult, iBQuestionnaire,
	        			survey.state().pathCache());
	        	this.handleSelectNavigationBranch(commandId, element, response, survey);

	        } else if (QuestionType.isSurveyElementOfTypeDynamicChapterOverview(element.getType())) {

	        	// For a dynamic overview the previous element is taken and the overview subtree is
	        	// pruned in one helper.
	        	rslt.nextElementId = this.handlePreviousAtDynamicChapterOverview(survey, element);
	        	
	        } else {
	            rslt.nextElementId = element.getSurveyElementId();
	        }
            return rslt;

		// Chapters pass true to the removal, unlike the question-level variant of this command.
		case 26:
			
			/* remove paused chapter (all its content) from questioning-path tree
			 * and set the result paused
			 */
        	this.di.bl().sequenceBL().removeElementIdFromResultSequenceTree(iBQuestionnaire,
        			iBResult, element.getSurveyElementId(), true);
			iBResult.setStatus(4);
			rslt.surveyStatus = 3;
			rslt.nextElementId = -1;
			return rslt;
			
		// Inspection jump into a chapter. If the chapter is neither an overview nor dynamic, or no
		// iteration is selected, the result keeps its default -1.
		case 35:
			final Chapter chapter = survey.getQuestionnaire().getChapter(
					element.getSurveyElementId());
			if (chapter.isChapteroverview()) {
				// The chapter id of the selected choice, not its choice id, is handed to
				// inspection to find the first element inside it.
				final int selectedChapterId = this.di.bl().chapterBL().getSelectedChapterChoice(response).getChapterId();	

				rslt.nextElementId = this.di.bl().inspectionBL().getNextElementIn(selectedChapterId);

			} else if (chapter.isDynamicChapter()){
				final int selectedIterationId = this.di.bl()
							.dynamicChapterBL().getSelectedDynamicChapterIterationId(response);

				if (selectedIterationId != -1) {
					// The dynamic context is set before the inspection lookup, so the lookup sees
					// the chosen iteration as active.
					this.di.bl().dynamicChapterBL().setDynamicContext(iBResult, chapter.getChapterId(), selectedIterationId);

					rslt.nextElementId = this.di.bl().inspectionBL().getNextElementIn(selectedIterationId);
				}
			}
			return rslt;
		
		case 33:
			final int nextSrvelId = element.getSurveyElementId();
			rslt.nextElementId = this.di.bl().inspectionBL().getElementAfter(nextSrvelId);
			return rslt;

		case 34:
			final int previousSrvelId = element.getSurveyElementId();
			rslt.nextElementId = this.di.bl().inspectionBL().getElementBefore(previousSrvelId);
			return rslt;

		// Adding a dynamic iteration may fail with a message; in that case the user stays on the
		// overview and sees the message.
		case 22:

        	try {
        		rslt.nextElementId = new RetrieveElementBL(this.di)
					.handleAddDynamicChapterIterationOn(element);

			} catch (MQuestI18nMessageException x) {
				rslt.nextElementId = element.getSurveyElementId();
				rslt.validationMessage = MessageBuilder.buildMessageFromException(x);
			}
            return rslt;

		// Enters a selected iteration: the context is set, then the entry element is computed, and
		// inspection is told about the branch chosen. Case 24 below does the same but clears the
		// overview flag and does not notify inspection.
		case 23: {
			final int selectedIterationId = this.di.bl().dynamicChapterBL()
					.getSelectedDynamicChapterIterationId(response);
			if (selectedIterationId != -1) {
				final DynamicChapterIteration iteration = this.di.bl().dynamicChapterBL()
						.getDynamicChapterIteration(selectedIterationId, iBResult);
				this.di.bl().dynamicChapterBL().setDynamicContext(iBResult,
						iteration.getParentChapterId(), iteration.getIterationId());
				// The overview element id is passed as the parentChapterId argument of the helper.
				rslt.nextElementId = this.getNextSurveyElementForDynamicChapterIteration(survey,
						element.getSurveyElementId(), selectedIterationId, iteration);
				this.di.bl().inspectionBL().enterAdaptionOnBranchSelection(response, rslt.nextElementId);
				return rslt;
			}
			// A selection of -1 means no valid iteration was chosen; the user stays on the
			// overview.
			log.error("Selected invalid dynamic-chapter-iteration!");
			rslt.nextElementId = element.getSurveyElementId();
			return rslt;
		}

		case 24: {
			rslt.validateOverviewChapterLeft = false;
			final int selectedIterationId = this.di.bl().dynamicChapterBL()
					.getSelectedDynamicChapterIterationId(response);
			if (selectedIterationId != -1) {
				final DynamicChapterIteration iteration = this.di.bl().dynamicChapterBL()
						.getDynamicChapterIteration(selectedIterationId, iBResult);
				this.di.bl().dynamicChapterBL().setDynamicContext(iBResult,
						iteration.getParentChapterId(), selectedIterationId);
				rslt.nextElementId = this.getNextSurveyElementForDynamicChapterIteration(survey,
						element.getSurveyElementId(), selectedIterationId, iteration);
				return rslt;
			}
			log.error("Selected invalid dynamic-chapter-iteration!");
			rslt.nextElementId = element.getSurveyElementId();
			return rslt;
		}
            
		//  the branch-determining command is fired at the first page of the branch ...
		case 19:

			// The branch-selection result, including its flags, is kept as is, and inspection
			// learns the chosen target.
			rslt = this.handleSelectNavigationBranch(commandId, element, response, survey);
        	this.di.bl().inspectionBL().enterAdaptionOnBranchSelection(response, rslt.nextElementId);
			return  rslt;

		case 17:

        	// Resuming at the paused question happens only in environment 12; in any other
        	// environment resuming from a chapter ends with -1.
        	if (AbstractQuestioningBaseFactory.getInstance()
					.getEnvironment() == 12) {
        		
        		rslt.nextElementId = iBResult.getPausedQuestionID();
			} else {
				rslt.nextElementId = -1;
			}
			return rslt;

		// Same pruning and status as case 26, with chapter contents included.
		case 27:
			di.bl().sequenceBL().removeElementIdFromResultSequenceTree(iBQuestionnaire,
					iBResult, element.getSurveyElementId(), true);
			iBResult.setStatus(4);
			rslt.surveyStatus = 3;
			rslt.nextElementId = -1;
			return rslt;

		case 1:
	        if (QuestionType.isSurveyElementOfTypeChapterOverview(element.getType())) {
				
	        	// The next id is computed before handleSelectNavigationBranch, which may remove
	        	// the chapter validation. It then overwrites the branch result's next id, so only
	        	// that result's flags and status survive.
	        	final int nextSurveyElementId = this.di.bl().chapterBL().getNextSurveyElementIdForChapterOverview(element,survey);
	        	rslt = this.handleSelectNavigationBranch(commandId, element, response, survey);
        		// Only overview type 103 reports survey status 4 on forward navigation.
        		if (element.getType() == 103) {
                	rslt.surveyStatus = 4;
        		}
	        	rslt.nextElementId = nextSurveyElementId;
	
	        } else if (QuestionType.isSurveyElementOfTypeDynamicChapterOverview(element.getType())) {
	        	
	           	try {
	        		// If the minimum-iteration check throws, the user stays on the dynamic
	        		// overview and the message is shown.
	        		rslt.nextElementId = this.handleNextAtDynamicChapterOverview(survey, element);
				} catch (MQuestI18nMessageException x) {
					rslt.nextElementId = element.getSurveyElementId();
					rslt.validationMessage = MessageBuilder.buildMessageFromException(x);
				}

	        } else {
	            rslt.nextElementId = element.getSurveyElementId();
	        }
            return rslt;
            
        default:

            // Unknown commands are logged and keep the current element.
            log.error("Cannot handle chapter-command " + commandId);
            rslt.nextElementId = element.getSurveyElementId();
            
            return rslt;
		}
    }
    
    /**
     * Applies the overview-choice logic first; an active quick test may then redirect the chosen
     * target using the command id.
     */
    private CommandResult handleSelectNavigationBranch(int commandId, ISurveyElement element,
    			IBChapterResponse response, Survey survey) {

    	final CommandResult rslt = this.handleOverviewChapterChoice(element, response, commandId);

        if (this.di.bl().quickTestBL().isQuickTestActive()) {

		   rslt.nextElementId = this.di.bl().quickTestBL().handleChapterNavigation(survey,
						element.getSurveyElementId(), rslt.nextElementId, commandId);
        }
        
        return rslt;
        
	}


    /**
     * Validates the minimum number of dynamic iterations and determines the element following
     * the dynamic chapter-overview.
     * 
     * @param element
     * @return the next element ID, or -1 if there are no more elements
     * @throws MQuestI18nMessageException 
     */
    public int handleNextAtDynamicChapterOverview(Survey survey, ISurveyElement element) throws MQuestI18nMessageException {

    	IBResult iBResult = null;
    	IBQuestionnaire iBQuestionnaire = null;
    	Hashtable pathCache = null;
    	final int currSrvelId = element.getSurveyElementId();
    	int rslt = -1;

    	iBResult = survey.getResult();

    	this.di.bl().dynamicChapterBL().validateMinDynamicIterations(element, iBResult);
		iBQuestionnaire = survey.getQuestionnaire();
		pathCache = survey.state().pathCache();

		rslt = this.di.bl().sequenceBL().getFollowingShowableElement(currSrvelId,
                iBQuestionnaire, iBResult, pathCache);
		
    	return rslt;
    }
    
    /**
     * The previous element is computed before the overview and its contents (flag true) are
     * removed from the sequence tree, since the lookup depends on them.
     */
    private int handlePreviousAtDynamicChapterOverview(Survey survey, ISurveyElement element){
    	
    	final IBResult iBResult = survey.getResult();
    	final Hashtable pathCache = survey.state().pathCache();
    	final IBQuestionnaire iBQuestionnaire = survey.getQuestionnaire();
    	final int surveyElementId = element.getSurveyElementId();
    	int prevSrvelId;
    	
    	prevSrvelId = this.di.bl().sequenceBL().getPreviousShowableElementId(surveyElementId,
    			iBResult, iBQuestionnaire, pathCache);

    	this.di.bl().sequenceBL().removeElementIdFromResultSequenceTree(iBQuestionnaire, iBResult, surveyElementId, true);

		return prevSrvelId;
    	
    }
    
    /**
     * Picks the entry point of an iteration. State 3 restarts it fresh; otherwise the user resumes
     * at a stored page or starts at the first showable element. For example, with the semicomplete
     * map {42 -> 57} and iteration 42 not in state 3, the result is 57.
     */
    private int getNextSurveyElementForDynamicChapterIteration(Survey survey,
    						int parentChapterId, int dynamicChapterIterationId,
    						DynamicChapterIteration chapter) {
    	int rslt;
		final IBResult iBResult = survey.getResult();
		final IBQuestionnaire iBQuestionnaire = survey.getQuestionnaire();
		final Hashtable semiCompleteChMap = iBResult.getSemicompleteChapterIds();

		if (chapter.getIterationState() == 3) {
			// remove the former result of the iteration before it is entered again
			this.di.bl().sequenceBL().removeElementIdFromResultSequenceTree(iBQuestionnaire, iBResult,
					dynamicChapterIterationId, false);

			rslt = this.di.bl().sequenceBL().getFirstShowableElementInDynamicChapter(
					parentChapterId, iBQuestionnaire, iBResult, survey.state().pathCache());

		} else {

			// Keys are autoboxed iteration ids, and the stored value must be an Integer for the
			// cast below.
			if (semiCompleteChMap.containsKey(dynamicChapterIterationId)) {
				int pagedElementId = 
					((Integer)semiCompleteChMap.get(dynamicChapterIterationId)).intValue();
				
				rslt = pagedElementId;

			} else {
				rslt = this.di.bl().sequenceBL().getFirstShowableElementInDynamicChapter(
								parentChapterId, iBQuestionnaire, iBResult, survey.state().pathCache());
			}			
		}
    	return rslt;
    }
    

    /**
     * Applies overview types 101, 102 and 103 to the result; other types, or a missing survey,
     * return the default result unchanged.
     */
    public CommandResult handleOverviewChapterChoice(ISurveyElement chapterOverviewSurveyElement,
    		IBChapterResponse rChapterChoices, int navigationCmdId) {

    	final CommandResult rslt = new CommandResult();
        final Survey survey = this.di.model().survey();
        if (survey == null) return rslt;

		IBQuestionnaire iBQuestionnaire = survey.getQuestionnaire();
	    IBResult iBResult = survey.getResult();
	    Hashtable pathCache = survey.state().pathCache();
	    int cntChapter;

    	if (chapterOverviewSurveyElement.getType() == 101) {
    		
    		if (navigationCmdId == 1){
    			
    			// For type 101 the flag is set to true only when strict hierarchy validation is
    			// off, ACE element states are unused, and the chapter or one of its sub-chapters
    			// is incomplete. Otherwise nothing is set.
    			if (!this.di.bl().chapterBL().isStrictValidationInHierarchy(chapterOverviewSurveyElement)
    					&& !this.di.bl().chapterStateBL().useAceElementStates(chapterOverviewSurveyElement)
    					&& !this.di.bl().chapterStateBL().isChapterAndItsSubChapterComplete(
    								chapterOverviewSurveyElement.getSurveyElementId(),
    								iBResult, iBQuestionnaire, true, pathCache, true))
    			{
    				rslt.validateOverviewChapterLeft = true;
    				return rslt;

    			} else {
    				
    				return rslt;
    				
    			}

    		} else if (navigationCmdId == 2) {
	        	
				// Going back from a type-101 overview prunes the overview and its contents from
				// the sequence tree.
				this.di.bl().sequenceBL().removeElementIdFromResultSequenceTree(iBQuestionnaire,
						iBResult, chapterOverviewSurveyElement.getSurveyElementId(), true);

	        	return rslt;
	        	
    		} else {
    			
    			// none of the above (indicates a call to underlying sub-chapter)
    			final IChoice[] responses = rChapterChoices.getSelectedChoices();

    			// Only the first selected choice counts. Its chapter id is reset through
    			// handleSelectNavigationBranchTo, and its choice id becomes the next target.
    			if (responses != null){

    				for (cntChapter = 0; cntChapter < responses.length; cntChapter++) {
        				final IChoice choice = responses[cntChapter];
        				if (!choice.isSelected()) continue;

        				final BChapterChoice dynaChoice = (BChapterChoice)choice;
        				final int parentChapterId = dynaChoice.getChapterId();
        				rslt.nextElementId = dynaChoice.getChoiceId();
        				rslt.validateOverviewChapterLeft = false; // we do have a selected Choice
        				
        				this.handleSelectNavigationBranchTo(parentChapterId, survey);
        				break;
        			}
    			}
    		}

    	} else if (chapterOverviewSurveyElement.getType() == 102
				|| chapterOverviewSurveyElement.getType() == 103) {
    		// Stays -1 when no choice is selected, which then becomes the next id in the rework
    		// branch below.
    		int selectedChoiceId = -1;

    		if (navigationCmdId == 1) {
				
    			// Types 102 and 103 both drop the chapter validation on forward navigation; only
    			// 102 clears the flag, and only 103 sets the next id to -1.
    			if (chapterOverviewSurveyElement.getType() == 102) {
    				this.di.bl().chapterBL().removeChapterValidationFromResult(iBResult);
    				rslt.validateOverviewChapterLeft = false;

    			} else if (chapterOverviewSurveyElement.getType() == 103) {
					this.di.bl().chapterBL().removeChapterValidationFromResult(iBResult);
					rslt.nextElementId = -1;
    			}
    			
        	} else if (navigationCmdId == 2) {

				this.di.bl().sequenceBL().removeElementIdFromResultSequenceTree(iBQuestionnaire, iBResult,
						chapterOverviewSurveyElement.getSurveyElementId(), true);
        	
    		} else {
				// Choices only matter while a chapter validation exists; without one, just the
				// cleared flag is returned.
				rslt.validateOverviewChapterLeft = false;
    			if (iBResult.getChapterValidation() != null) {
    				
	    			final IChoice[] responses = rChapterChoices.getSelectedChoices();
	    			if (responses != null){
		    			for (cntChapter = 0; cntChapter < responses.length; cntChapter++) {
		    				final IChoice choice = responses[cntChapter];
		    				if (!choice.isSelected()) continue;
		    				selectedChoiceId = ((BChapterChoice)choice).getChoiceId();
		    				break;
		    			}
	    			}
    				
    				// Choosing the target that follows the validation ends the current chapter
    				// validation. For example, if nextIdAfterValidation is 80 and choice 80 is
    				// picked, the validation is removed and the next id is 80.
    				if (iBResult.getChapterValidation().getActiveValidation().getNextIdAfterValidation() == selectedChoiceId) {
    					iBResult.getChapterValidation().removeCurrentChapterValidation();
    				} else {
    					// -> set the proceeding target for the rework-overview of the rework-validation-process
    					final IBChapter reworkedChapter = iBQuestionnaire.getChapter(selectedChoiceId);
    					int reworkedChapterId = selectedChoiceId;
    					// The choice itself is the reworked chapter only if it is a chapter
    					// directly under the chapter being validated; otherwise its filtered
    					// parent in the questioning tree is used.
    					if (reworkedChapter == null ||
    							!(reworkedChapter.getParent() == iBResult.getChapterValidation().getActiveValidation()
    									.getCurrentValidatedChpId())) {
    						
    						reworkedChapterId = this.di.bl().sequenceBL().getFilteredParentIdOfElement(selectedChoiceId, iBResult.getQuestioningTree(),
		        					iBQuestionnaire, iBResult, pathCache);
    						
    					}
	    				
	    				iBResult.getChapterValidation().getActiveValidation().setCurReworkedChapter(reworkedChapterId);						
        			}
    				rslt.nextElementId = selectedChoiceId;
    			}
    		}

    	}
    	
    	return rslt;
    }
    
    /**
     * A semicomplete branch only loses its marker, and the sequence tree is left as is. Any other
     * branch root is pruned (flag false) so that it is answered again.
     */
    public void handleSelectNavigationBranchTo(int branchRootChapterId, Survey survey) {
    	
    	final IBResult iBResult = survey.getResult();
	    final Hashtable semicompleteChapterIds = iBResult.getSemicompleteChapterIds();
	    
		if (semicompleteChapterIds.containsKey(branchRootChapterId)) {

			semicompleteChapterIds.remove(branchRootChapterId);
			
		} else {

			this.di.bl().sequenceBL().removeElementIdFromResultSequenceTree(survey.getQuestionnaire(), iBResult, branchRootChapterId, false);
		}
    }


	/*
     * Navigates to the overview-chapter of the current navigation context.
     */
    public int handleLeaveChapterOn(ISurveyElement currentRootElement){
    	
    	// Returns -1 for a null element or a missing survey. An invalid navigation context is
    	// logged and keeps the current element.
    	int rslt = -1;
    	
        if (currentRootElement == null) return rslt;

        final Survey survey = this.di.model().survey();
        if (survey == null) return rslt;

        final int currElementId = currentRootElement.getSurveyElementId();

    	final NavigationContext navI = new HierarchyBL(this.di).findNavigationContext(currElementId);
        
        if (!navI.isValid()){
        	log.error("Cannot handle leave-chapter with invalid navigation context at: "+ currElementId);
        	rslt = currElementId;
        	
        } else {
            rslt = navI.overviewId();
        }
        return rslt;
    }
    
    
    /**
     * Returns -1 without a survey. Without a dynamic context it logs and keeps the current
     * element.
     */
    public int handleLeaveIterationOn(ISurveyElement currentRootElement){
    	
    	int rslt = -1;

        final Survey survey = this.di.model().survey();
        if (survey == null) return rslt;

		final IBResult iBResult = survey.getResult();

		if (!iBResult.hasDynamicContext()) {
			log.error("Cannot handle leave-iteration with invalid dynamic context at: "+ currentRootElement.getSurveyElementId());
			rslt = currentRootElement.getSurveyElementId();

		} else {
			
			// The context id is read before the context is cleared, because clearing removes the
			// value being returned.
			rslt = iBResult.getSurveyContext().getContextId();
			
			this.di.bl().dynamicChapterBL().clearSurveyElementContext(iBResult);
			
		}
        
        return rslt;
    }
  
    /**
     * Handlers fill the package-visible fields directly. A null surveyStatus or
     * validateOverviewChapterLeft means the handler did not set that value.
     */
    static class CommandResult {
    	int nextElementId = -1;
    	Integer surveyStatus = null;
    	Boolean validateOverviewChapterLeft = null;
    	IMessage validationMessage = null;
		
    	/**
    	 * A flag that was never set is reported as false.
    	 */
    	public Boolean getOverviewValidation(){
    		return this.validateOverviewChapterLeft != null ? this.validateOverviewChapterLeft : false;
    	}
    }
    
}
