/*
 * Contract with an execute action and a boolean user-agreement check.
 */
package com.networkbench.agent.impl.harvest;

public interface PreInitializationInterface {

    void execute();

    boolean checkUserAgreement();

}
