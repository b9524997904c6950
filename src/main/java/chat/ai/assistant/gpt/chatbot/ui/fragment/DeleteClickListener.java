/*
 * First link of the delete flow: a click on the delete icon runs DeleteInfoLoader on the database
 * executor, passing itself so later steps can reach the fragment.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.view.View;

import chat.ai.assistant.gpt.chatbot.AppDatabase;

class DeleteClickListener implements View.OnClickListener {
    final AiEditFragment fragment;

    DeleteClickListener(AiEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AppDatabase.databaseExecutor.execute(new DeleteInfoLoader(this));
    }
}
