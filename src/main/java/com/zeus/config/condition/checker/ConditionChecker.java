package com.zeus.config.condition.checker;

import com.zeus.config.condition.model.Condition;
import com.zeus.config.condition.model.ConditionParams;
import com.zeus.config.condition.model.ConditionResult;

/**
 * Evaluates one condition against the current parameters.
 */
public interface ConditionChecker {

    ConditionResult check(ConditionParams params, Condition condition);
}
