/*
 * Wraps a browser testcase facade as a display input whose equals and hashCode use the identity of
 * the stepped testcase it resolves to, so different facades over one stepped testcase count as
 * equal.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;

public class CompactStepListDisplayInput
{
  private BrowserTestcaseFacade _testcase;

  public CompactStepListDisplayInput(BrowserTestcaseFacade testcase)
  {
    _testcase = testcase;
  }
  
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CompactStepListDisplayInput)) {
      return false;
    }
    CompactStepListDisplayInput other = (CompactStepListDisplayInput) o;
    return (_testcase.toSteppedTestcase() == other._testcase.toSteppedTestcase());
  }
  
  @Override
  public int hashCode() {
    // Hashes the same object identity that equals compares, keeping the two consistent.
    return System.identityHashCode(_testcase.toSteppedTestcase()) ^ this.getClass().hashCode();
  }

  public BrowserTestcaseFacade getTestcase()
  {
    return _testcase;
  }
}
