package com.zoho.reports.framework.common;

/**
 * Stand-in for the reporting framework's unit of work: the code passes anonymous Tasks to its
 * transaction handlers, which run execute(callBackData) inside a transaction and return its
 * result.
 */
public interface Task
{
    Object execute(Object callBackData) throws Exception;
}
