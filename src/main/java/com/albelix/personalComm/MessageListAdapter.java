/*
 * Displays a date-ordered list of messages in a RecyclerView, with sticky section headers, and
 * builds each row's body at bind time from a JSON array of message parts. setData sorts the given
 * list by created time and redraws everything, while appendData adds one message at the end.
 * onBindViewHolder hands each message to ViewHolder.bindMessage. bindMessage validates the parts,
 * then turns each Title, Text, Image or Button part into a view in the row's content area,
 * carrying separator-line state from one part to the next. The Context passed in must implement
 * MessageListClickListener, because image and button taps are forwarded to it with the tapped
 * part.
 */
package com.albelix.personalComm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.albelix.extend.MFRobotoTextView;
import com.albelix.gsActivity.utils.GSSingleton;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> implements StickyRecyclerHeadersAdapter<MessageListAdapter.ViewHolder>
{
    /**
     * Holds the messages in display order; setData stores the caller's list itself, so the sort
     * and later appends change that same list.
     */
    ArrayList<PCMessage> dataSource = new ArrayList<>();
    private Context context;
    /**
     * Bounds for an image's height as a fraction of its computed width, so a picture is never
     * taller than it is wide nor shorter than 0.65 of its width.
     */
    public final static double maxImageHeightRatio = 1.0;
    public final static double minImageHeightRatio = 0.65;

    public MessageListAdapter(Context context){
        this.context = context;
    }

    /**
     * An out-of-range position returns null instead of throwing.
     */
    public PCMessage getItem(int position){
        // Any exception from the list, such as an out-of-range index, is turned into a null
        // return.
        try {
            return dataSource.get(position);
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * Sort by date
     */
    private void sortMessageListByDate(){

        // Sort by createdTime
        Collections.sort(dataSource, new Comparator<PCMessage>() {
            @Override
            public int compare(PCMessage m1, PCMessage m2) {

                // handle possible null values
                Date date1 = m1.realmGet$createdTime() != null ? m1.realmGet$createdTime() : new Date(0);
                Date date2 = m2.realmGet$createdTime() != null ? m2.realmGet$createdTime() : new Date(0);

                return date1.compareTo(date2);
            }
        });
    }

    /**
     * Update the whole list
     */
    public void setData(ArrayList<PCMessage> data) {
        // Sorting here works on the caller's list in place, because dataSource now refers to that
        // same object.
        dataSource = data;
        sortMessageListByDate();
        notifyDataSetChanged();
    }

    /**
     * Add on single row
     */
    public void appendData(PCMessage data) {

        // update the list and call update
        dataSource.add(data);
        // The new message is placed last without re-sorting, so its position rests only on the
        // order in which messages are appended.
        notifyItemInserted(dataSource.size() - 1);
    }


    @Override
    public MessageListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only so its layout params apply; attachToRoot is false because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mf_message_list_item, parent, false);
        return new MessageListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageListAdapter.ViewHolder viewHolder, final int position) {
        PCMessage message = getItem(position);
        viewHolder.bindMessage(message, context);
    }


    /**
     * Returns the header ID for a given position
     */
    @Override
    public long getHeaderId(int position) {
        // The section id comes from the message, and the sticky-header library gives rows that
        // share an id one common header.
        PCMessage message = getItem(position);
        return message.getListSectionId();
    }

    /**
     * Returns the ViewHolder for a header
     */
    @Override
    public ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_message_view, parent, false);
        return new ViewHolder(view) {};
    }

    /**
     * Displays the header's data for the given position on the passed in view holder
     */
    @Override
    public void onBindHeaderViewHolder(ViewHolder holder, int position) {
        // The header layout's root must be a LinearLayout for this cast to succeed.
        LinearLayout headerLayout = (LinearLayout) holder.itemView;
        TextView headerText = headerLayout.findViewById(R.id.sectionTitle);

        PCMessage message = getItem(position);
        headerText.setText(message.getSectionTitle());
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    /**
     * Trim the paragraphs and strip font styles from the HTML
     */
    private String getCleanHtml(String html) {

        // Turn linebreaks into spaces
        String displayText = html.replace("\u2028", " ")
                .replace("\n", " ");

        // Raw line breaks and U+2028 become spaces before parsing, so the words they separate stay
        // apart and only the markup decides where lines break.
        Document doc = Jsoup.parse(displayText);

        // Set default codepage
        Element meta = new Element("meta");
        // A UTF-8 charset meta element is prepended to the head, so it comes before any head
        // content the HTML already has.
        meta.attr("charset", "UTF-8");
        doc.head().prependChild(meta);

        Elements paragraphs = doc.select("p");
        for (Element p : paragraphs) {

            // Trimming each paragraph's inner HTML drops the leading and trailing spaces left by
            // the earlier line-break replacement.
            p.html(p.html().trim());

            // Example: "font-family: Arial; text-align: left;" loses the font declaration and
            // becomes "; text-align:start". The align rules only match when a semicolon follows
            // the value, so a final unterminated value stays as it is.
            String style = p.attr("style")
                    .replaceAll("font-family:[^;]*", "")
                    .replaceAll("font-size:[^;]*", "")
                    .replaceAll("text-align:\\s*center;", "text-align:center")
                    .replaceAll("text-align:\\s*right;", "text-align:end")
                    .replaceAll("text-align:\\s*left;", "text-align:start");

            // The style attribute is only rewritten when the cleaned result is not empty.
            if (!style.isEmpty()) {
                p.attr("style", style.trim());
            }
        }

        // Turn back to string
        return doc.toString();
    }

    /**
     * Remove trailing line breaks
     */
    private CharSequence noTrailingwhiteLines(CharSequence text) {
        // Html.fromHtml ends paragraphs with newline characters, and removing them keeps the text
        // view from reserving blank lines under the last paragraph.
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text = text.subSequence(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Rows are recycled, so each bind clears and rebuilds the content area from the current
     * message.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private PCMessage row;
        TextView createdTime;
        /**
         * Used directly as a pixel value in the layout params below, so it does not scale with
         * screen density.
         */
        final int margin = 22;
        LinearLayout contentArea;

        public ViewHolder(View itemView) {
            super(itemView);
            this.createdTime = itemView.findViewById(R.id.mf_message_list_item_created_time);
            this.contentArea = itemView.findViewById(R.id.mf_message_list_item_contentArea);
        }

        public void bindMessage(final PCMessage data, Context context) {

            // The bound message is kept for the lifetime of this binding.
            this.row = data;

            // Remove the previous elements
            contentArea.removeAllViews();

            // This cast throws ClassCastException unless the Context implements
            // MessageListClickListener.
            final MessageListClickListener listClickListener = (MessageListClickListener) context;

            // Create time
            try {
                // If getting the display time throws a NullPointerException, the time label is
                // left blank instead.
                this.createdTime.setText(this.row.getCreatedTimeToDisplay());
            } catch (NullPointerException error)  {
                this.createdTime.setText("");
            }

            // Resolve messgae parts
            try {
                // The parts are stored as a JSON string. A parse error, or any JSONException later
                // in the loop, is caught at the end, which leaves only the views already added.
                JSONArray messageParts = new JSONArray(this.row.realmGet$messageParts());
                int count = messageParts.length();

                // Validation runs before anything is added, so a single unknown part type replaces
                // the whole body with the unsupported-content notice.
                if (!validateMessageParts(messageParts)) {
                    // Add unknown container type message
                    MFRobotoTextView descriptionTextView = this.descTextView(context, true, margin);
                    contentArea.addView(descriptionTextView);
                    descriptionTextView.setText(R.string.un_supported_mesage_parts_text);
                    return;
                }

                // Observe when we should draw a line
                boolean shouldDrawLine = false;
                boolean isLastButton = false;

                for (int i = 0; i < count; i++) {

                    // Flag the first element
                    boolean isFirstItem = i == 0;

                    // Flag the last element
                    boolean isLastItem = i == (count - 1);
                    // Debug log; the loop position is used as the log tag.
                    Log.d("i = " + i + " count = " + count,  "isFirstItem = " + isFirstItem + " isLastItem = " + isLastItem);

                    Object messageItem = messageParts.getJSONObject(i);
                    if (messageItem instanceof JSONObject) {
                        JSONObject object = (JSONObject) messageItem;

                        // Add messageId we do not know which id the item belongs to
                        object.put("messageId", data.realmGet$id());

                        // Get view type
                        String type = object.getString("type");

                        // Draw seperator line
                        if (shouldDrawLine) {

                            // An image right after the line gets no top margin
                            if (type.equals("Image")) {
                                // Forcing the first-item flag gives the image a top margin of
                                // zero, so it sits directly on the separator.
                                isFirstItem = true;
                            }

                            // draw the line, text elements get none
                            if (!type.equals("Text")) {
                                // Example for parts Text, Image, Button: the image gets a line
                                // with a 22px top margin because the text before it is not a
                                // button. Then the button gets a line with no top margin, because
                                // the image set isLastButton.
                                LinearLayout line = line(context, isLastButton, margin);
                                contentArea.addView(line);
                            }
                        }

                        switch (type) {
                            case "Title":
                                // optString gives an empty string when the key is absent, which
                                // selects the plain title. getString("title") still throws if
                                // "title" is missing, and that ends the whole bind.
                                String textHtml = object.optString("contentInHtml");
                                String text = object.getString("title");

                                // Title viewer
                                MFRobotoTextView titleTextView = this.titleTextView(context, isLastItem, margin);
                                try {

                                    // Resolve text that contains HTML
                                    if (textHtml != null && !textHtml.isEmpty()) {
                                        String cleanHtml = getCleanHtml(textHtml);
                                        CharSequence charSequence = Html.fromHtml(cleanHtml, Html.FROM_HTML_MODE_LEGACY);
                                        titleTextView.setText(noTrailingwhiteLines(charSequence));
                                    } else {

                                        // Set the text to the view
                                        titleTextView.setText(text);
                                    }
                                } catch (NullPointerException error)  {
                                    titleTextView.setText("");
                                }

                                contentArea.addView(titleTextView);
                                // A title never asks for a separator before the next part.
                                shouldDrawLine = false;
                                isLastButton = false;
                                break;
                            case "Text":

                                String contentHtml = object.optString("contentInHtml");
                                String content = object.getString("text");

                                // Description viewer
                                MFRobotoTextView descriptionTextView = this.descTextView(context, isLastItem, margin);
                                try {

                                    // Resolve content that is passed as html
                                    if (contentHtml != null && !contentHtml.isEmpty()) {
                                        String cleanHtml = getCleanHtml(contentHtml);
                                        CharSequence charSequence = Html.fromHtml(cleanHtml, Html.FROM_HTML_MODE_LEGACY);
                                        descriptionTextView.setText(noTrailingwhiteLines(charSequence));

                                    } else {

                                        // Set the text to the view
                                        descriptionTextView.setText(content);
                                    }

                                } catch (NullPointerException error)  {
                                    descriptionTextView.setText("");
                                }

                                contentArea.addView(descriptionTextView);
                                // A text part asks for a separator, but when the next part is also
                                // text no line is drawn, because the Text type skips the line.
                                shouldDrawLine = true;
                                isLastButton = false;
                                break;
                            case "Image":
                                String thumb = object.getString("thumb");
                                // optInt returns 0 when a dimension is missing, and imageView's
                                // clamping handles that case.
                                int matrixWidth = object.optInt("width");
                                int matrixHeight = object.optInt("height");

                                try {

                                    // Image viewer
                                    ImageView imageView = imageView(context, isFirstItem, margin, matrixWidth, matrixHeight);
                                    contentArea.addView(imageView);
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (listClickListener != null) {
                                                // The tapped message and its tagged part are handed
                                                // to the listener; the null check only matters when
                                                // no Context was given.
                                                listClickListener.clickOnMessageAction(data, messageItem);
                                            }
                                        }
                                    });

                                    Uri url = Uri.parse(thumb);
                                    // Glide loads the thumbnail from the URI asynchronously into
                                    // the already-sized view.
                                    Glide.with(context).load(url).into(imageView);

                                    // A separator follows the image unless it is the final part.
                                    shouldDrawLine = !isLastItem;
                                    isLastButton = true;

                                } catch (NullPointerException error)  {
                                    shouldDrawLine = false;
                                    isLastButton = false;
                                }
                                break;
                            case "Button":
                            // Both button types render and behave the same way.
                            case "ActionButton":
                                String label = object.getString("label");
                                Button actionButton = buttonView(context, isLastItem, margin);
                                actionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listClickListener != null) {
                                            listClickListener.clickOnMessageAction(data, messageItem);
                                        }
                                    }
                                });
                                contentArea.addView(actionButton);
                                try {
                                    actionButton.setText(label);
                                } catch (NullPointerException error)  {
                                    actionButton.setText("");
                                }
                                // The next part gets a separator with no top margin, because
                                // isLastButton is set.
                                shouldDrawLine = true;
                                isLastButton = true;
                                break;
                            default:
                                // Validation rejects every other type beforehand, so this branch
                                // only resets the separator state.
                                shouldDrawLine = false;
                                isLastButton = false;
                                break;

                        }
                    }

                }

            }catch (JSONException e){
            }

        }

        /**
         * Returns true only when every part is an object whose type is one of the five rendered
         * ones. A part that is not an object, or has no type, throws and yields false. An empty
         * array passes, and then nothing is drawn.
         */
        public boolean validateMessageParts(JSONArray actions) {

            try {

                // Loop the actions
                for (int i = 0; i < actions.length(); i++) {

                    Object actionPart = actions.getJSONObject(i);
                    if (actionPart instanceof JSONObject) {
                        JSONObject part = (JSONObject) actionPart;

                        // Get actoin type
                        String actionType = part.getString("type");

                        // Validate the part
                        if (!actionType.equals("Title") && !actionType.equals("Text") && !actionType.equals("Image") && !actionType.equals("Button") && !actionType.equals("ActionButton")) {
                            return false;
                        }
                    }
                }

                return true;

            }catch (JSONException e){
                return false;
            }
        }

        @Override
        public void onClick(View v) {}

        /**
         * Builds a 1px-high full-width divider; paddingToTop removes its top margin when the
         * previous part was an image or a button.
         */
        public LinearLayout line(Context context, boolean paddingToTop, int margin) {

            LinearLayout line = new LinearLayout(context);

            LinearLayout.LayoutParams lineViewLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1,
                    1.0f);
            lineViewLayout.leftMargin = 1;
            lineViewLayout.rightMargin = 1;
            lineViewLayout.topMargin = paddingToTop ? 0 : margin;
            lineViewLayout.bottomMargin = 0;


            line.setLayoutParams(lineViewLayout);
            line.setBackgroundColor(App.instance().getResources().getColor(R.color.light_gray));

            return line;

        }

        /**
         * Screen width in px
         */
        public int getScreenWidth() {
            // Uses the system display metrics, so this is the whole screen width, not the list's
            // own width.
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }

        /**
         * Convert sp to px
         */
        public int spToPx(float sp, Context context) {
            // Uses the given context's display metrics, so the result follows its density and font
            // scale.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        }

        public ImageView imageView(Context context, boolean paddingToTop, int margin, int matrixWidth, int matrixHeight) {

            ImageView image = new ImageView(context);

            // Calculate the view based on the matrix
            int toWidth = this.getScreenWidth() - spToPx(112, context);
            // Example: on a 1080px screen where 112sp is 336px, toWidth is 744. An 800x600 image
            // gives a ratio of 0.75, so its height is 558, inside the 483 to 744 range. A missing
            // width gives an infinite or NaN ratio, so the height clamps to 744 or to 483.
            float ratio = (float)matrixHeight / matrixWidth;
            int toHeight = (int) (toWidth * ratio);

            int maxHeight = (int) (maxImageHeightRatio * toWidth);
            int minHeight = (int) (minImageHeightRatio * toWidth);
            int expectedHeight = Math.min(toHeight, maxHeight);
            int finalHeight = Math.max(expectedHeight, minHeight);

            // layout params
            LinearLayout.LayoutParams imageViewLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    finalHeight,
                    1.0f);
            imageViewLayout.leftMargin = 0;
            imageViewLayout.rightMargin = 0;
            imageViewLayout.topMargin = paddingToTop ? 0 : margin;
            imageViewLayout.bottomMargin = 0;

            image.setLayoutParams(imageViewLayout);
            // Center crop fills the clamped box, cutting off whatever does not fit the image's own
            // aspect ratio.
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            return image;
        }

        public Button buttonView(Context context, boolean paddingToTop, int margin) {

            Button button = new Button(context);

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f);
            layout.leftMargin = margin;
            layout.rightMargin = margin;
            layout.topMargin = 0;
            layout.bottomMargin = 0;

            button.setLayoutParams(layout);

            // Setup the font
            button.setIncludeFontPadding(false);
            button.setBackgroundColor(Color.TRANSPARENT);
            // Tinted text on a transparent background makes the button look like a plain text
            // link.
            button.setTextColor(context.getResources().getColor(R.color.ios_tint));
            button.setTypeface(GSSingleton.getInstance().getRobotoRegular());

            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            // Removing the transformation method shows the label with its original case instead of
            // the default all-caps button text.
            button.setTransformationMethod(null);

            return button;
        }

        public MFRobotoTextView titleTextView(Context context, boolean paddingToBottom, int margin) {

            MFRobotoTextView titleTextView = new MFRobotoTextView(context);

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f);
            layout.leftMargin = margin;
            layout.rightMargin = margin;
            layout.topMargin = margin;
            // Only the last part of a message gets a bottom margin, so spacing below the row is
            // added once.
            layout.bottomMargin = paddingToBottom ? margin : 0;

            titleTextView.setLayoutParams(layout);

            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            titleTextView.setHorizontallyScrolling(false);
            titleTextView.setTypeface(GSSingleton.getInstance().getRobotoBold());
            titleTextView.setTextColor(Color.DKGRAY);
            // The simple break strategy lays out lines greedily without rebalancing them.
            titleTextView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);

            return titleTextView;
        }

        public MFRobotoTextView descTextView(Context context, boolean paddingToBottom, int margin) {

            MFRobotoTextView descriptionTextView = new MFRobotoTextView(context);

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f);
            layout.leftMargin = margin;
            layout.rightMargin = margin;
            layout.topMargin = margin;
            // As with titles, only the last part gets a bottom margin; descriptions use 15sp
            // regular type against the title's 17sp bold.
            layout.bottomMargin = paddingToBottom ? margin : 0;

            descriptionTextView.setLayoutParams(layout);

            descriptionTextView.setTypeface(GSSingleton.getInstance().getRobotoRegular());
            descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            descriptionTextView.setTextColor(Color.DKGRAY);
            descriptionTextView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);

            return descriptionTextView;
        }
    }
}
