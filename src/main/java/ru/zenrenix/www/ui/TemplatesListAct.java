/*
 * Shows the combined template list from TemplateStorage and is opened for a result, so the caller
 * gets the tapped template's text back. Server templates and the driver's own differ by
 * TemplateType; only User ones show the "my template" caption and react to a long tap. Adding and
 * editing share one text dialog: the text it started with (empty for a new one) and the trimmed
 * new text go to TemplateStorage, which picks add, edit or delete, and the list is then refreshed.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.DriverMessage.Template;
import ru.zenrenix.www.Storage.DriverMessage.TemplateStorage;
import ru.zenrenix.www.Storage.DriverMessage.TemplateType;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * Message templates: the server's first, then the driver's own. A tap returns the text to the chat
 * (extra "template"); the button adds an own template, a long tap edits one (empty text deletes it).
 */
public class TemplatesListAct extends CommonListAct {
    /** Any code but the navigator's (55) */
    private static final int REQUEST_TEMPLATE = 56;

    public static void show(Activity activity) {
        // The chosen text arrives in the calling activity's onActivityResult with REQUEST_TEMPLATE
        // as the request code.
        activity.startActivityForResult(new Intent(activity, TemplatesListAct.class), REQUEST_TEMPLATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.simpleButtonAdd).setOnClickListener(v -> edit(""));
        ((ListView) findViewById(R.id.linearLayout)).setOnItemLongClickListener((parent, row, position, id) -> {
            Template template = getListItem(position);
            // Returning false leaves a long tap on a server template unconsumed, so no editor
            // opens for it.
            if (template.getType() != TemplateType.User) return false;
            edit(template.getText());
            return true;
        });
    }

    private void edit(String template) {
        new DialogMsg(this).showEditText(getString(R.string.s_my_template), template, "", (ok, text) -> {
            if (ok) {
                // Passes the original text together with the trimmed new one, so TemplateStorage
                // can tell which template the edit refers to.
                TemplateStorage.addEditOrDelCustomerTemplate(template, text.trim());
                update();
            }
        });
    }

    @Override
    protected Template getListItem(int position) {
        return TemplateStorage.getAllTemplates().get(position);
    }

    @Override
    protected int getListCount() {
        return TemplateStorage.getAllTemplates().size();
    }

    @Override
    protected void configureView(int position, View row) {
        Template template = getListItem(position);
        ((TextView) row.findViewById(R.id.tv_text)).setText(template.getText());
        ((TextView) row.findViewById(R.id.tv_info)).setText(R.string.s_my_template);
        // The caption's visibility is set on every bind because a recycled row may still have it
        // visible from a User template.
        setViewVisibility(row.findViewById(R.id.tv_info), template.getType() == TemplateType.User);
    }

    @Override
    protected void onClickItem(int position, View row) {
        setResult(RESULT_OK, new Intent().putExtra("template", getListItem(position).getText()));
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.templates_list;
    }

    @Override
    protected int getCaptionResource() {
        return R.string.s_templates;
    }
}
