/*
 * Last step of the delete flow, posted to the main thread by DeleteTask. It closes the editor's
 * activity and resets the assistants, current-assistant and chats LiveData holders.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import chat.ai.assistant.gpt.chatbot.LiveDataHolder;

class DeleteFinishRunnable implements Runnable {
    final DeleteTask task;

    DeleteFinishRunnable(DeleteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A screen already left has nothing to close; the holders are still told.
        if (task.confirmListener.shower.loader.clickListener.fragment.getActivity() != null)
            task.confirmListener.shower.loader.clickListener.fragment.getActivity().finish();
        // setValue needs the main thread, which the Handler post in DeleteTask provides.
        LiveDataHolder.getAssistants().setValue(null);
        LiveDataHolder.getCurrentAssistant().setValue(null);
        LiveDataHolder.getChats().setValue(null);
    }
}
