/*
 * Chooses the next element to show for a navigation command and a requested element id. The
 * element can be a question, a chapter overview, a dynamic-chapter overview, a chapter-validation
 * overview or whatever the survey-end logic returns. retrieveNextElement delegates the lookup to
 * retrieveNextSurveyElement and then post-processes two chapter types. For a type 101 chapter it
 * may select a navigation branch on its own, and for a type 104 chapter it may add an iteration or
 * leave the overview. Both cases call retrieveNextElement again with a synthetic command. Every
 * step reads the current survey from the injected model, including its questionnaire, result and
 * path cache, and the questioning state's status decides whether the end handling runs.
 */
package de.dalvorio.mQuest.base.businesslogic.impl;

import de.dalvorio.core.mese.util.SortedHashtable;
import de.dalvorio.mQuest.base.ElementPropertiesReader;
import de.dalvorio.mQuest.base.businesslogic.di.DependencyInjection;
import de.dalvorio.mQuest.base.businesslogic.exception.MQuestBusinessException;
import de.dalvorio.mQuest.base.businesslogic.exception.MQuestI18nMessageException;
import de.dalvorio.mQuest.base.businesslogic.model.BChapterChoice;
import de.dalvorio.mQuest.base.businesslogic.model.BChapterValidation;
import de.dalvorio.mQuest.base.businesslogic.model.DynamicChapterIteration;
import de.dalvorio.mQuest.base.businesslogic.model.IBQuestion;
import de.dalvorio.mQuest.base.businesslogic.model.IBQuestionnaire;
import de.dalvorio.mQuest.base.businesslogic.model.IBResult;
import de.dalvorio.mQuest.base.businesslogic.model.IBTask;
import de.dalvorio.mQuest.base.businesslogic.model.IQuestioningState;
import de.dalvorio.mQuest.base.businesslogic.model.Survey;
import de.dalvorio.mQuest.base.businesslogic.model.impl.IBChapter;
import de.dalvorio.mQuest.base.ui.model.IChoice;
import de.dalvorio.mQuest.base.ui.model.ISurveyElement;

import java.util.Hashtable;

/**
 * Retrieves the next element which has to be send to the view. This element is either a
 * question or a chapter.
 *
 **/
public class RetrieveElementBL {

    /**
     * Single access point to the model, the DAOs and the other business-logic components; every
     * method here reaches its collaborators through it.
     */
    private final DependencyInjection di;


    public RetrieveElementBL(DependencyInjection di) {
        this.di = di;
    }


    /**
     * Resolves a localized text by key through the property DAO; used for the title and message of
     * the invalid-question-id exception.
     */
    private String i18n(String key) {
        return di.dao().propertyDao().getI18NText(key);
    }


    /**
     * Public entry point; returns null when there is no survey or no element could be found. Each
     * auto-navigation case recurses with a new command and with the just-found element as the
     * current one, so one call can walk over several chapters before it returns.
     */
    public ISurveyElement retrieveNextElement(int command, ISurveyElement currentElement, int nextIDFromGUI,
                                              boolean isFirstAccess, IQuestioningState state) throws MQuestBusinessException {

        Survey survey = di.model().survey();
        if (survey == null) {
            return null;
        }
        ISurveyElement newElement = retrieveNextSurveyElement(command, currentElement, nextIDFromGUI, isFirstAccess,
                                                              state);

        // Nothing to post-process once the lookup ended without an element.
        if (newElement == null) {
            return null;
        }

        // 101: chapter with navigation branches
        if (newElement.getType() == 101
                && canAutoSelectNextBranch(command, newElement)) {
            // Integer.MIN_VALUE is the marker for no automatically selectable branch, in which
            // case the chapter itself is returned below. Recursing with command 19 lets the next
            // type 101 chapter reached pass canAutoSelectNextBranch as well, so chained
            // fast-navigation chapters are skipped in one call.
            int nextID = handleImplicitSelectNextNavigationBranchOn(newElement, getCurrentElementId(currentElement), survey);
            if (nextID != Integer.MIN_VALUE) {
                // 19: select navigation branch
                return retrieveNextElement(19, newElement, nextID, false, state);

            }
        }
        // 104: dynamic chapter
        else if (newElement.getType() == 104) {
            DynamicChapterBL dynamicChapterBL = di.bl().dynamicChapterBL();
            // The current element and the response sequence are updated before the iteration is
            // created, so the dynamic chapter is the recorded context when the first question of
            // the new iteration is retrieved with command 22.
            if (dynamicChapterBL.canAutoAddFirstIteration(newElement, command, survey)) {
                state.setCurrentSurveyElement(newElement);
                di.bl().sequenceBL().addToResponseSequence(newElement);
                int nextQuestionId = handleAddDynamicChapterIterationOn(newElement);
                // 22: add dynamic chapter iteration
                return retrieveNextElement(22, newElement, nextQuestionId, isFirstAccess,
                                           state);
            }
            else if (dynamicChapterBL.canLeaveOverviewOnMaxIterations(newElement, currentElement, command, survey)) {
                // 1: next
                return retrieveNextElement(1, newElement, new CommandHandlerBL(di)
                        .handleNextAtDynamicChapterOverview(survey, newElement), isFirstAccess, state);

            }
        }

        // Reached for plain questions, for chapters that did not auto-navigate and for other
        // element types.
        return newElement;
    }


    /**
     * Yields -1 when there is no current element, the value the sequence lookups receive on the
     * first step.
     */
    private int getCurrentElementId(ISurveyElement currentElement) {
        return currentElement != null ? currentElement.getSurveyElementId() : -1;
    }


    /**
     * Resolves the requested id into an element without the chapter auto-navigation of the public
     * method. Inspection mode bypasses all sequence bookkeeping. On first access no id is looked
     * up and control goes straight to the end handling with isFirstAccess set.
     */
    private ISurveyElement retrieveNextSurveyElement(int command, ISurveyElement currentElement, int nextIDFromArg,
                                                     boolean isFirstAccess, IQuestioningState state)
            throws MQuestBusinessException {
        IBQuestion newElement = null;
        // Copied because the precondition loop below rewrites it while following redirects.
        int nextIDFromArgument = nextIDFromArg;
        int currentElementId = -1;
        Survey survey = di.model().survey();

        if (survey == null) {
            return null;
        }

        if (survey.runsInspection()) {
            return retrieveElementOnInspection(nextIDFromArgument, command, survey);
        }

        currentElementId = getCurrentElementId(currentElement);

        IBQuestionnaire questionnaire = survey.getQuestionnaire();
        IBResult result = survey.getResult();
        // Shared cache handed to the precondition checks and the sequence lookups, so they all see
        // the same path state.
        Hashtable pathCache = survey.state().pathCache();

        if (!isFirstAccess) {

            // 2: previous
            if (command != 2) {

                // Holds the last question inspected by the loop; it is used only if the loop stops
                // on a question that stays put.
                IBQuestion nextQuestion = null;
                int nextQuestionIDAtStepOne;
                // Walks forward through precondition redirects until a question's preconditions
                // keep it where it is. Chapter overviews and dynamic chapters end the walk at
                // once. A negative id or 0 ends it without a question, which leads to the
                // end-of-survey handling below.
                while (nextIDFromArgument >= 0 && nextIDFromArgument != 0) {
                    IBChapter nextChapter = questionnaire.getChapter(nextIDFromArgument);
                    if (nextChapter != null && nextChapter.isChapteroverview()) {
                        return retrieveChapterOverview(survey, command, currentElement, nextIDFromArgument, nextChapter);

                    }
                    else if (nextChapter != null && nextChapter.isDynamicChapter()) {
                        return retrieveDynamicChapterOverview(nextChapter, currentElementId, command, survey);
                    }
                    else {
                        // An id that names neither a special chapter nor a known question aborts
                        // the request with a localized error.
                        nextQuestion = di.dao().questionnaireDao().getQuestion(nextIDFromArgument, questionnaire);
                        if (nextQuestion == null) {
                            throw new MQuestBusinessException(i18n("QUESTIONING_QUESTION_ID_ERROR_TITLE"),
                                                              i18n("QUESTIONING_QUESTION_ID_ERROR_MSG"));
                        }
                        // Returns the id the question's preconditions lead to. Example: requested
                        // 15 returning 15 keeps question 15; returning 18 makes the loop try 18;
                        // returning -1 ends the loop without a question.
                        nextQuestionIDAtStepOne = di.bl().conditionBL().checkPreConditions(nextQuestion, result,
                                                                                           questionnaire, pathCache);
                        // In quick-test mode the quick-test logic may swap the question and the
                        // id, and its id is the one compared with the precondition result below.
                        if (di.bl().quickTestBL().isQuickTestActive() && di.bl().quickTestBL()
                                .isValidNextCmd(command)) {
                            nextQuestion = di.bl().quickTestBL()
                                    .handleQuickTestOnNext(survey, nextQuestion, nextIDFromArgument,
                                                           nextQuestionIDAtStepOne);
                            nextIDFromArgument = di.bl().quickTestBL().getNextQuestionID();
                        }
                        // The question stays where it is, so the predecessor is recorded and the
                        // walk stops with nextIDFromArgument still positive.
                        if (nextIDFromArgument == nextQuestionIDAtStepOne) {
                            di.bl().quickTestBL().setupPredecessor(command, currentElement, nextQuestion, survey);
                            break;
                        }
                        nextIDFromArgument = nextQuestionIDAtStepOne;
                    }
                }
                // Only a break leaves the id positive, because the loop condition exits on any
                // value of 0 or less. So a redirect to 0 or below, or an initial id of 0 or below,
                // leaves newElement null.
                if ((nextIDFromArgument > 0)) {
                    newElement = nextQuestion;
                }
            }
            else {
                // Going back bypasses the precondition walk; the target id is taken as given.
                IBChapter nextChapter = questionnaire.getChapter(nextIDFromArgument);
                if (nextChapter != null && nextChapter.isChapteroverview()) {
                    return retrieveChapterOverviewOnPrevious(currentElementId, nextIDFromArgument, survey, nextChapter);

                }
                if (nextChapter != null && nextChapter.isDynamicChapter()) {
                    return retrieveDynamicChapterOverview(nextChapter, currentElementId, command, survey);
                }
                else {
                    newElement = retrieveQuestionOnPrevious(nextIDFromArgument, questionnaire, result);
                }
            }
        }

        // No element was found, either because of first access or because the walk ended, so the
        // survey-end logic decides what comes next.
        if (newElement == null) { // finalize
            // While the status is 4 the end handling is not run again and null is returned.
            if (state.getStatus() != 4) {
                int elementId = (currentElement != null) ? currentElement.getSurveyElementId() : -1;
                ISurveyElement endOfSurveyElement = di.bl().surveyEndBL()
                        .finishQuestioningOrRetrieveChapterValidation(isFirstAccess, elementId, survey);
                if (endOfSurveyElement != null) {
                    // The end logic returned an element to show, so the status is set to 1 instead
                    // of 4.
                    state.setStatus(1);
                    return endOfSurveyElement;
                }
                state.setStatus(4);
            }
        }
        else {
            if (di.bl().quickTestBL().isQuickTestActive()) {
                di.bl().quickTestBL().checkAndMarkAsReferencedQuestion(newElement, survey);
            }
            // Composite questions are replaced by the assembled composite for this command before
            // they leave this class.
            if (di.bl().compositeBL().isCompositeQuestion(newElement)) {
                newElement = di.bl().compositeBL().buildCompositeQuestion(command, newElement);
            }
        }
        return newElement;
    }


    /**
     * Handles entering a chapter overview while moving forward. It returns either the overview
     * itself or, when validation does not permit it, the active validation overview again.
     */
    private IBChapter retrieveChapterOverview(Survey survey,
                                              int command,
                                              ISurveyElement currentElement,
                                              int nextIDFromArgument,
                                              IBChapter nextChapter) {
        IBQuestionnaire questionnaire = survey.getQuestionnaire();
        IBResult result = survey.getResult();
        Hashtable pathCache = survey.state().pathCache();

        int currentElementId = (currentElement != null) ? currentElement.getSurveyElementId() : -1;

        // 1: next, 19: select navigation branch
        if (command == 1 || command == 19) {
            // Takes the parent and then the grandparent of the current element. Example: question
            // 50 sits in chapter 12 inside overview 5; when overview 5 is the target, chapter 12
            // is dropped from the semi-complete chapter ids.
            int parentChapId = di.bl().sequenceBL()
                    .getFilteredParentIdOfElement(currentElementId, result.getQuestioningTree(), questionnaire, result,
                                                  pathCache);
            int idOfSemiCompleteChapter = di.bl().sequenceBL()
                    .getFilteredParentIdOfElement(parentChapId, result.getQuestioningTree(), questionnaire, result,
                                                  pathCache);
            if (idOfSemiCompleteChapter == nextIDFromArgument) {
                result.getSemicompleteChapterIds().remove(Integer.valueOf(parentChapId));
            }
        }

        // The quick-test predecessor is recorded only when the overview is actually shown.
        if (di.bl().chapterBL().showOverviewInRespectToValidation(nextIDFromArgument, questionnaire, result)) {

            if (di.bl().quickTestBL().isQuickTestActive()) {
                di.bl().quickTestBL().setPredecessor(currentElement, nextChapter.getChapterId(), questionnaire, result);
            }
            return di.bl().chapterBL().buildChapterQuestion(nextChapter, pathCache);
        }
        return getValidationOverviewAgain(questionnaire, result);
    }


    /**
     * Backwards variant. When the overview may be shown, the element being left is first removed
     * from the result sequence tree so it no longer counts as answered along this path.
     */
    private ISurveyElement retrieveChapterOverviewOnPrevious(int currentElementId,
                                                             int nextIDFromArgument,
                                                             Survey survey,
                                                             IBChapter nextChapter) {
        IBQuestionnaire questionnaire = survey.getQuestionnaire();
        IBResult result = survey.getResult();
        if (di.bl().chapterBL().showOverviewInRespectToValidation(nextIDFromArgument, questionnaire, result)) {
            di.bl().sequenceBL().removeElementIdFromResultSequenceTree(questionnaire, result, currentElementId, false);
            return di.bl().chapterBL().buildChapterQuestion(nextChapter, survey.state().pathCache());
        }
        else {
            return getValidationOverviewAgain(questionnaire, result);
        }
    }


    /**
     * Rebuilds the active chapter-validation overview. It clears the reworked chapter (-1) and
     * recomputes the incomplete chapters of the validated chapter, and the rebuilt overview leads
     * on to the id stored for after validation.
     */
    private IBChapter getValidationOverviewAgain(IBQuestionnaire questionnaire, IBResult result) {
        BChapterValidation chapterValidation = result.getChapterValidation();
        int validatedChapterId = chapterValidation.getActiveValidation().getCurrentValidatedChpId();
        chapterValidation.getActiveValidation().setCurReworkedChapter(-1);
        IBChapter[][] inCompleteElements = di.bl().chapterBL()
                .getIncompleteChaptersOfChapter(result, questionnaire, validatedChapterId);
        return di.bl().chapterBL()
                .buildChapterValidationQuestion(chapterValidation.getActiveValidation().getNextIdAfterValidation(),
                                                validatedChapterId, inCompleteElements, result, questionnaire);
    }


    /**
     * The order matters: the iteration state is updated from the command and the element being
     * left before the element context is cleared and the overview is built.
     */
    private ISurveyElement retrieveDynamicChapterOverview(IBChapter dynamicChapter,
                                                          int currentElementID,
                                                          int command,
                                                          Survey survey) {
        di.bl().dynamicChapterBL().updateDynamicChapterIterationState(command, dynamicChapter.getChapterId(),
                                                                      currentElementID);
        di.bl().dynamicChapterBL().clearSurveyElementContext(survey.getResult());
        return di.bl().dynamicChapterBL().buildDynamicChapterOverview(dynamicChapter);
    }


    /**
     * Going back removes the target question's id from the result sequence tree, so it is answered
     * again as if new.
     */
    private IBQuestion retrieveQuestionOnPrevious(int nextIDFromArgument,
                                                  IBQuestionnaire questionnaire,
                                                  IBResult result) {
        IBQuestion nextQuestion = di.dao().questionnaireDao().getQuestion(nextIDFromArgument, questionnaire);
        // Only a non-negative id is removed, and a question nested in a composite keeps its entry.
        if ((nextIDFromArgument >= 0)
                && ((new HierarchyBL(di).findCompositeParent(nextQuestion.getSurveyElementId())) == null)) {
            di.bl().sequenceBL().removeElementIdFromResultSequenceTree(questionnaire, result, nextIDFromArgument, false);
        }
        return nextQuestion;
    }


    /**
     * Works out which branch follows the one just finished and selects it if its choice type is 3.
     * Otherwise it returns Integer.MIN_VALUE.
     */
    private int handleImplicitSelectNextNavigationBranchOn(ISurveyElement newElement,
                                                           int elementId,
                                                           Survey survey) {
        IBChapter chapter = (IBChapter) newElement;
        IBResult result = survey.getResult();
        int parentID = di.bl().sequenceBL()
                .getFilteredParentIdOfElement(elementId, result.getQuestioningTree(), survey.getQuestionnaire(), result,
                                              survey.state().pathCache());
        IChoice[] choices = chapter.getChoices();
        // Stays 0 when the parent is unknown or matches no choice, so the first branch is tried.
        int nextChoice = 0;

        if (parentID > -1) {
            for (int i = 0; i < choices.length; i++) {
                if (((BChapterChoice) choices[i]).getChapterId() == parentID) {
                    // Example: choices lead to chapters 10, 20, 30 and the element came from
                    // chapter 20, giving index 2 (chapter 30). Coming from chapter 30 gives 3,
                    // which equals the length, so nothing is selected.
                    nextChoice = i + 1;
                    break;
                }
            }
        }

        if (nextChoice < choices.length) {
            BChapterChoice choice = (BChapterChoice) choices[nextChoice];
            int chapterChoiceType = choice.getChapterChoiceType();
            // 3: branch that may be selected automatically
            if (3 == chapterChoiceType) {
                // The chapter is recorded in the response sequence before branch selection, just
                // as a manual selection would record it.
                di.bl().sequenceBL().addToResponseSequence(chapter);
                int nextQuestionID = choice.getChoiceId();
                int destinationChapterId = choice.getChapterId();
                CommandHandlerBL cmdHandlerBL = new CommandHandlerBL(di);
                cmdHandlerBL.handleSelectNavigationBranchTo(destinationChapterId, survey);
                // Quick-test mode may replace the first question id of the chosen branch.
                if (di.bl().quickTestBL().isQuickTestActive()) {
                    nextQuestionID = di.bl().quickTestBL()
                            .handleChapterNavigation(survey, chapter.getChapterId(), nextQuestionID, chapterChoiceType);
                }
                return nextQuestionID;

            }
        }
        return Integer.MIN_VALUE;
    }


    /**
     * Creates a new iteration of a dynamic chapter and returns the id of its first showable
     * element, or -1 without a survey. The iteration limit is checked first, then the chapter's
     * sequence sub-tree is generated and turned into an iteration. The updated questioning tree is
     * persisted before the dynamic context points at the new iteration.
     */
    public int handleAddDynamicChapterIterationOn(ISurveyElement newElement) throws MQuestI18nMessageException {
        Survey survey = di.model().survey();
        if (survey == null) {
            return -1;
        }
        IBTask task = survey.getTask();
        IBResult result = survey.getResult();
        IBQuestionnaire questionnaire = survey.getQuestionnaire();
        di.bl().dynamicChapterBL().validateMaxDynamicIterations(newElement, result);
        int dynamicChapterId = newElement.getSurveyElementId();
        SortedHashtable subTreeParts = di.bl().surveySequenceGeneratorBL()
                .generateQningSequenceSubTree(task, questionnaire, result, dynamicChapterId);
        DynamicChapterIteration iteration = di.bl().dynamicChapterBL()
                .createIterationForDynamicChapter(dynamicChapterId, result, subTreeParts, questionnaire.getChapters());

        di.dao().resultDao().updateQuestioningTree(result.getPersistId(), result.getQuestioningTree());
        di.bl().dynamicChapterBL().setDynamicContext(result, dynamicChapterId, iteration.getIterationId());

        // Resolved after the context is set, so the lookup sees the new iteration.
        return di.bl().sequenceBL()
                .getFirstShowableElementInDynamicChapter(dynamicChapterId, questionnaire, result,
                                                         survey.state().pathCache());
    }


    /**
     * Inspection mode: returns the requested element directly, with no preconditions, sequence
     * updates or state changes.
     */
    public ISurveyElement retrieveElementOnInspection(int iRequestedElementId,
                                                      int iCommandId,
                                                      Survey survey) {
        IBQuestionnaire questionnaire = survey.getQuestionnaire();
        IBQuestion nextQuestion;
        IBChapter nextChapter = questionnaire.getChapter(iRequestedElementId);

        // A non-chapter id is treated as a question, assembled as a composite when it is one.
        if (nextChapter == null) {
            nextQuestion = di.dao().questionnaireDao().getQuestion(iRequestedElementId, questionnaire);
            return di.bl().compositeBL().isCompositeQuestion(nextQuestion)
                    ? di.bl().compositeBL().buildCompositeQuestion(iCommandId, nextQuestion)
                    : nextQuestion;
        }

        if (nextChapter.isChapteroverview()) {
            return di.bl().chapterBL().buildChapterQuestion(nextChapter, survey.state().pathCache());
        }
        if (nextChapter.isDynamicChapter()) {
            di.bl().dynamicChapterBL().clearSurveyElementContext(survey.getResult());
            return di.bl().dynamicChapterBL().buildDynamicChapterOverview(nextChapter);
        }
        // A chapter that is neither an overview nor dynamic has nothing to display in inspection
        // mode.
        return null;
    }


    /**
     * True only when the element's fast-navigation property is set (false when absent) and the
     * command is next or select-branch, so going back never skips a chapter automatically.
     */
    private boolean canAutoSelectNextBranch(int command,
                                            ISurveyElement qningElement) {
        boolean bCanSelectBranch = false;

        if (!ElementPropertiesReader.getBoolValue(qningElement, "questioning_chapter_fast_navigation", false)) {
            return false;
        }

        // 1: next, 19: select navigation branch
        if (command == 1 || command == 19) {
            bCanSelectBranch = true;
        }
        return bCanSelectBranch;
    }

}
