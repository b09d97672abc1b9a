/*
 * Holds the editor, repository and testcase handed to every step display, plus fixed colours for
 * replay errors and for rows without a highlight; the three references are set once, at
 * construction.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.graphics.Color;

/**
 * What the step displays of one browser testcase editor share: the editor, the repository, the
 * testcase and the highlight colours.
 */
public class StepDisplayContext
{
    public StepDisplayContext(SteppedTestcaseEditor editor, Repository repository, SteppedTestcase testcase)
    {
        _editor = editor;
        _repository = repository;
        _testcase = testcase;
    }

    public Repository getRepository()
    {
        return _repository;
    }

    public SteppedTestcase getTestcase()
    {
        return _testcase;
    }

    public Color getReplayErrorColor()
    {
        // Every context returns the same shared colour from ColorCache.
        return ColorCache.RED_BG;
    }

    /** Null: the control's default background. */
    public Color getNoHighlightColor()
    {
        return null;
    }

    /**
     * Package-visible, so displays in this package can reach the editor, which has no getter.
     */
    final SteppedTestcaseEditor _editor;
    final Repository _repository;
    final SteppedTestcase _testcase;
}
