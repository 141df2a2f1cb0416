/*
 * Transaction record extended with a reminder date and a due date.
 */
package com.obbemex.easymoney;

public class BillReminder extends Tran {
    
    protected long reminderDate;
    protected long dueDate;
}
