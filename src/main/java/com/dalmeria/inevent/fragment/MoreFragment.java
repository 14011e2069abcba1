/*
 * Builds the event app's "More" tab. onViewCreated shows or hides each menu entry and wires its
 * click handler from the CompanyTool flags and from whether an authenticated user exists; most
 * entries track the tap and open another activity with a slide transition. Signed-in users also
 * get quick actions (question, comment, quiz, feedback, material) for lectures that begin within
 * an hour either side of now, through a step dialog whose first step picks the lecture. While the
 * fragment is resumed, a company link list travels over the default EventBus: a network result is
 * shown and mirrored into the local database, and a missing body makes it load and show the stored
 * copy instead. Scanner results come back through onActivityResult.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.AboutUsActivity;
import com.dalmeria.inevent.CheckInActivity;
import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventInformationActivity;
import com.dalmeria.inevent.EventStatisticsActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.PeopleRankingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PhotoActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.QRCodeSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SpeakersActivity;
import com.dalmeria.inevent.SponsorsActivity;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LinkAdapter;
import com.dalmeria.inevent.adapter.MoreAdapter;
import com.dalmeria.inevent.adapter.ScheduleSimpleAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.LinkItem;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.dialog.QuickActionsStepDialog;
import com.dalmeria.inevent.dialog.StepDialog;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.view.Picture;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the MORE tab of EventActivity. The host must be an EventActivity, since onCreate and
 * onResume cast getActivity() to it and the handlers use its tracking, coordinatorLayout,
 * currentEvent and bottomTabAdapter fields.
 */
public class MoreFragment extends Fragment implements InEventFragment {
    /**
     * Set in onCreate and again in onResume. Click handlers and network callbacks read this field
     * when they run, not when they were created, so they use whatever host it points to at that
     * moment.
     */
    private EventActivity mainActivity;

    /**
     * Both are read in onCreate. companyTool's flags decide which entries and quick-action tiles
     * exist, and they are checked only while the view is built, so the layout reflects the flags
     * as they stood at view creation.
     */
    private GlobalContents              globalContents;
    private CompanyTool                 companyTool;
    /**
     * Read once in onCreate and never reassigned in this class. A null value sends onViewCreated
     * down the signed-out branch, and the staff, sponsor and check-in conditions all test it
     * before use.
     */
    private Person                      user;
    private Event                       event;

    /**
     * Grid of quick-action tiles. It is assigned in onViewCreated before setupQuickActions runs,
     * which depends on it being non-null.
     */
    public GridView gridView;

    /**
     * Kept so that loadLinkList and onActivityResult can reach views after onViewCreated returns.
     * While it is still null, loadLinkList does nothing.
     */
    private View rootView = null;

    /**
     * Lectures whose dateBegin falls in the two-hour window computed in onViewCreated. The grid's
     * click handler reads the field at tap time, and an empty or null list turns every quick
     * action into a no-lectures snackbar.
     */
    private List<Lecture> lectureList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Captures the session objects and the host before any view exists, so onViewCreated can
        // choose between the signed-in and signed-out layout.
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(getActivity());
        companyTool = GlobalContents.getCompanyTool(getActivity());
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        mainActivity = (EventActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Takes the host again, expands its toolbar and selects this tab in the bottom bar;
        // getType() returns MORE for that selection.
        mainActivity = (EventActivity) getActivity();
        mainActivity.uncollapseToolbar();
        mainActivity.bottomTabAdapter.setSelected(getType());

        // Records a screen view on every resume, tagged with the current event's ID and the
        // current wall-clock time in milliseconds.
        mainActivity.tracking.track(new Tracking.Data(
                mainActivity.currentEvent.getEventID(),
                "screen/more",
                0,
                new Date().getTime()
        ));

        // Registration must come before the post below so that this fragment is already a
        // subscriber when link results are delivered. onPause unregisters it, so link events that
        // arrive while the fragment is paused are not handled here.
        EventBusHelper.register(EventBus.getDefault(), this);
        // Posts a link-list request carrying this company's ID. The fragment consumes
        // LinkListResultEvent in onLinkListResultEvent, which either shows the list or falls back
        // to the stored copy.
        EventBus.getDefault().post(new LinkService.LinkListEvent(companyTool.getCompanyID()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout, without attaching it to the container; all lookups and wiring
        // wait for onViewCreated.
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved so that later asynchronous callbacks (link loading, scanner results) can find
        // views in this hierarchy.
        rootView = view;

        gridView = (GridView) view.findViewById(R.id.gridview);

        // Signed-in branch: hides sign-in and sets up the avatar, sign-out, profile editing, event
        // information, quick actions and the personal QR code. The else branch hides all of these
        // and leaves sign-in as the only account action.
        if (user != null) {
            view.findViewById(R.id.actionSignIn).setVisibility(View.GONE);

            Picture picture = (Picture) view.findViewById(R.id.personPicture);
            // Loads the user's image into the avatar view through the shared image loader.
            globalContents.getImageLoader(user.getImage(), picture);

            View actionSignOut = view.findViewById(R.id.actionSignOut);

            // Sign-out is hidden when the company blocks logout. Otherwise a yes/no dialog guards
            // it, and the No button simply closes the dialog.
            if (actionSignOut != null) {
                if (GlobalContents.getCompanyTool(getActivity()).isBlockLogout()) {
                    actionSignOut.setVisibility(View.GONE);
                } else {
                    actionSignOut.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                                    .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            mainActivity.tracking.track(new Tracking.Data(
                                                mainActivity.currentEvent.getEventID(),
                                                "action/logout",
                                                0,
                                                new Date().getTime()
                                            ));

                                            // Signing out happens by posting an UnauthorizedEvent
                                            // rather than clearing anything here; the subscribers
                                            // of that event carry out the rest. The tracking call
                                            // runs first, while currentEvent is still readable.
                                            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());

                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getString(R.string.buttonNo), null).show();
                        }
                    });
                }
            }

            // Anonymous companies get no profile editing, so the entry is hidden instead of wired.
            if (companyTool.isAnonymous()) {
                view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.actionEditProfile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        getActivity().startActivity(intent);
                        GlobalContents.slideTransitionBegin(getActivity());
                    }
                });
            }

            // Event information is offered only when the feed flag is on.
            if (companyTool.isFeed()) {
                view.findViewById(R.id.actionEventInformation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), EventInformationActivity.class);
                        getActivity().startActivity(intent);
                        GlobalContents.slideTransitionBegin(getActivity());
                    }
                });
            } else {
                view.findViewById(R.id.actionEventInformation).setVisibility(View.GONE);
            }

            // Lectures beginning between one hour ago and one hour from now
            Calendar cal = UTCDate.convert(Calendar.getInstance());
            // Worked numbers: if now is T epoch seconds, the first add gives T-3600 and adding two
            // hours gives T+3600. Both bounds are stored as decimal strings of whole seconds, e.g.
            // T=7200 gives "3600" and "10800", and the query compares dateBegin against them.
            cal.add(Calendar.HOUR, -1);
            String oneHourBefore = (cal.getTimeInMillis() / 1000) + "";
            cal.add(Calendar.HOUR, 2);
            String oneHourAfter = (cal.getTimeInMillis() / 1000) + "";

            try {
                // A SQLException is swallowed, which leaves lectureList as it was (the initial
                // empty list on first build); the check below then treats that the same as finding
                // no lectures.
                Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(mainActivity).getLectureDao();
                lectureList = lectureDao.queryBuilder().where()
                        .ge("dateBegin", oneHourBefore)
                        .and()
                        .le("dateBegin", oneHourAfter)
                        .query();
            } catch (SQLException e) {}

            // An empty window hides the whole quick-action section. setupQuickActions still runs
            // afterwards, so the grid always gets an adapter.
            if (lectureList == null || lectureList.size() == 0) {
                view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
            }

            setupQuickActions();

            View actionMyCode = rootView.findViewById(R.id.actionMyCode);
            ImageView qrCodeImage = (ImageView) rootView.findViewById(R.id.qrCode);

            // With QR codes enabled, the user's QR code value is loaded into the tile and a tap
            // opens it full-screen. The same value goes to the image loader and to the photoUrl
            // extra.
            if (companyTool.isQrCode()) {
                globalContents.getImageLoader(user.getQRCode(), qrCodeImage);
                actionMyCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                        intent.putExtra("photoUrl", user.getQRCode());
                        intent.putExtra("display", true);
                        mainActivity.startActivity(intent);
                    }
                });
            } else {
                actionMyCode.setVisibility(View.GONE);
            }
        } else {
            // Signed-out branch: every user-specific entry is hidden, and only sign-in gets a
            // click handler.
            view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
            view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            view.findViewById(R.id.actionSignOut).setVisibility(View.GONE);
            view.findViewById(R.id.actionMyCode).setVisibility(View.GONE);
            view.findViewById(R.id.actionEventInformation).setVisibility(View.GONE);

            view.findViewById(R.id.actionSignIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SignInActivity.class);
                    // Started on the activity with request code 6, so the result goes to the
                    // activity's onActivityResult, not to this fragment's, which only handles code
                    // 12.
                    getActivity().startActivityForResult(intent, 6);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }

        // About us tracks the tap after starting the activity, then applies the slide transition
        // on the host.
        if (companyTool.isAboutUs()) {
            view.findViewById(R.id.actionAboutUs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                    mainActivity.startActivity(intent);

                    mainActivity.tracking.track(new Tracking.Data(
                        mainActivity.currentEvent.getEventID(),
                        "action/more/about",
                        0,
                        new Date().getTime()
                    ));

                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            });
        } else {
            view.findViewById(R.id.actionAboutUs).setVisibility(View.GONE);
        }

        if (companyTool.isMultipleEvents()) {
            view.findViewById(R.id.actionSearchEvents).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaving the event clears the session's current event, but the tracking call
                    // still reads the ID from the host's currentEvent field. It then opens
                    // MainActivity and finishes the host, so Back does not return to the event
                    // just left.
                    globalContents.destroyCurrentEventForSession();

                    mainActivity.tracking.track(new Tracking.Data(
                        mainActivity.currentEvent.getEventID(),
                        "action/event/exit",
                        0,
                        new Date().getTime()
                    ));

                    Intent intent = new Intent(mainActivity, MainActivity.class);
                    mainActivity.startActivity(intent);
                    mainActivity.finish();
                }
            });
        } else {
            view.findViewById(R.id.actionSearchEvents).setVisibility(View.GONE);
        }

        // The scanner needs the data-collector flag plus a signed-in staff or sponsor user.
        // Because of the short-circuit order, user != null is tested before isStaff or isSponsor
        // is called on it.
        if (companyTool.isDataCollector() && user != null && (user.isStaff(mainActivity) || user.isSponsor())) {
            view.findViewById(R.id.actionScanner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ScannerActivity.class);
                    i.putExtra("type", ScannerActivity.TYPE.SPONSOR);
                    // Started from the fragment itself with request code 12, so the result reaches
                    // this fragment's onActivityResult below.
                    startActivityForResult(i, 12);
                }
            });
        } else {
            view.findViewById(R.id.actionScanner).setVisibility(View.GONE);
        }

        // Check-in and statistics share one condition: check-in or proximity enabled, and a
        // signed-in staff user.
        if ((companyTool.isCheckIn() || companyTool.isProximity()) && user != null && user.isStaff(mainActivity)) {
            view.findViewById(R.id.actionCheckIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Proximity takes precedence when both flags are on and opens CheckInActivity;
                    // with only check-in enabled, the QR code selector opens.
                    if (companyTool.isProximity()) {
                        Intent i = new Intent(getActivity(), CheckInActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getActivity(), QRCodeSelectorActivity.class);
                        startActivity(i);
                    }
                }
            });
        } else {
            view.findViewById(R.id.actionCheckIn).setVisibility(View.GONE);
        }

        if ((companyTool.isCheckIn() || companyTool.isProximity()) && user != null && user.isStaff(mainActivity)) {
            view.findViewById(R.id.actionStats).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), EventStatisticsActivity.class);
                    startActivity(i);
                }
            });
        } else {
            view.findViewById(R.id.actionStats).setVisibility(View.GONE);
        }

        // Ranking, directory, speakers, sponsors and photos follow one pattern. Each is hidden
        // when its flag is off; otherwise its title comes from the company's tab text for its key,
        // with a bundled string passed as the default, and a tap tracks the action before opening
        // its activity.
        if (!companyTool.isRanking()) {
            view.findViewById(R.id.actionPeopleRanking).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.titleRanking)).setText(companyTool.getTabText("ranking", getString(R.string.buttonSeeRanking)));

            view.findViewById(R.id.actionPeopleRanking).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.tracking.track(new Tracking.Data(
                        mainActivity.currentEvent.getEventID(),
                        "action/more/ranking",
                        0,
                        new Date().getTime()
                    ));

                    Intent intent = new Intent(mainActivity, PeopleRankingActivity.class);
                    mainActivity.startActivity(intent);
                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            });
        }

        if (!companyTool.isMaterial()) {
            view.findViewById(R.id.actionDirectory).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.titleDirectory)).setText(companyTool.getTabText("material", getString(R.string.buttonSeeDirectory)));

            view.findViewById(R.id.actionDirectory).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.tracking.track(new Tracking.Data(
                        mainActivity.currentEvent.getEventID(),
                        "action/more/directory",
                        0,
                        new Date().getTime()
                    ));

                    Intent intent = new Intent(mainActivity, MaterialsActivity.class);
                    mainActivity.startActivity(intent);
                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            });
        }

        if (!companyTool.isSpeaker()) {
            view.findViewById(R.id.actionSeeSpeakers).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.titleSpeakers)).setText(companyTool.getTabText("speaker", getString(R.string.buttonSeeSpeakers)));

            view.findViewById(R.id.actionSeeSpeakers).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.tracking.track(new Tracking.Data(
                        mainActivity.currentEvent.getEventID(),
                        "action/more/speakers",
                        0,
                        new Date().getTime()
                    ));

                    Intent intent = new Intent(mainActivity, SpeakersActivity.class);
                    mainActivity.startActivity(intent);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }

        if (!companyTool.isSponsors()) {
            view.findViewById(R.id.actionSeeSponsors).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.titleSponsors)).setText(companyTool.getTabText("sponsor", getString(R.string.buttonSeeSponsors)));

            view.findViewById(R.id.actionSeeSponsors).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.tracking.track(new Tracking.Data(
                            mainActivity.currentEvent.getEventID(),
                            "action/more/sponsors",
                            0,
                            new Date().getTime()
                    ));

                    Intent intent = new Intent(mainActivity, SponsorsActivity.class);
                    mainActivity.startActivity(intent);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }

        if (!companyTool.isPhoto()) {
            view.findViewById(R.id.actionSeePhotos).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.titlePhotos)).setText(companyTool.getTabText("photo", getString(R.string.buttonSeePhotos)));

            view.findViewById(R.id.actionSeePhotos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.tracking.track(new Tracking.Data(
                            mainActivity.currentEvent.getEventID(),
                            "action/more/photos",
                            0,
                            new Date().getTime()
                    ));

                    Intent intent = new Intent(mainActivity, PhotoActivity.class);
                    mainActivity.startActivity(intent);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }

        // Sets the action bar title from the "more" tab text, passing the bundled menu title as
        // the default.
        mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("more", getString(R.string.menuTitle)));
    }

    /**
     * Builds the tiles in a fixed order (question, comment, quiz, feedback, material), adding each
     * only when its flag is on, and binds one click handler to the whole grid. With every flag
     * off, the grid is empty and no handler can fire.
     */
    private void setupQuickActions() {
        final MoreAdapter adapter = new MoreAdapter(getActivity());
        List<MoreAdapter.Data> moreItems = new ArrayList<>();

        if (companyTool.isQuestion()) {
            moreItems.add(new MoreAdapter.Data(
                MoreAdapter.Type.QUESTION, R.string.quickQuestion, R.string.md_question_answer
            ));
        }

        if (companyTool.isComment()) {
            moreItems.add(new MoreAdapter.Data(
                MoreAdapter.Type.COMMENT, R.string.quickComment, R.string.md_comment
            ));
        }

        if (companyTool.isQuiz()) {
            moreItems.add(new MoreAdapter.Data(
                MoreAdapter.Type.QUIZ, R.string.quickQuiz, R.string.md_poll
            ));
        }

        if (companyTool.isFeedback()) {
            moreItems.add(new MoreAdapter.Data(
                MoreAdapter.Type.FEEDBACK, R.string.quickFeedback, R.string.md_star_rate
            ));
        }

        if (companyTool.isMaterial()) {
            moreItems.add(new MoreAdapter.Data(
                MoreAdapter.Type.MATERIAL, R.string.quickMaterial, R.string.md_cloud_download
            ));
        }

        adapter.setDataList(moreItems);
        gridView.setAdapter(adapter);

        // More than four tiles switches the grid to three columns; four or fewer keep the layout's
        // own column count. For example, all five flags on gives three columns across two rows.
        if (moreItems.size() > 4) {
            gridView.setNumColumns(3);
            gridView.invalidate();
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // This field belongs to the grid listener, so it outlives a single dialog and holds
            // the last lecture picked in any dialog; each dialog still gets its own choice through
            // setLecture.
            Lecture lecture = null;

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MoreAdapter.Type type = adapter.getType(i);

                // lectureList is read at tap time rather than captured when the grid was set up.
                if (lectureList == null || lectureList.size() == 0) {
                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_lectures);
                } else {
                    // Each tap builds a fresh dialog whose first step lists the windowed lectures.
                    // The action method chosen below then adds its own step, or only a completion
                    // listener, and shows the dialog.
                    final QuickActionsStepDialog quickActionsStepDialog = new QuickActionsStepDialog(getActivity());

                    View layoutSelectLecture = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_lecture, null, false);
                    ListView listView = (ListView) layoutSelectLecture.findViewById(R.id.listView);

                    final ScheduleSimpleAdapter scheduleSimpleAdapter = new ScheduleSimpleAdapter();
                    scheduleSimpleAdapter.setDataList(lectureList);

                    listView.setAdapter(scheduleSimpleAdapter);

                    quickActionsStepDialog.addStep(
                            getString(R.string.dialog_quick_actions_title),
                            layoutSelectLecture,
                            true
                    );

                    // Picking a lecture stores it on the dialog before advancing. This ordering is
                    // what lets each action's onComplete read getLecture() for the chosen lecture.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            lecture = scheduleSimpleAdapter.getItem(position);
                            quickActionsStepDialog.setLecture(lecture);
                            quickActionsStepDialog.next();
                        }
                    });

                    // Dispatches on the tile type at position i. The types come from the same list
                    // that was handed to the adapter, so every added tile maps to one case.
                    switch (type) {
                        case QUESTION: {
                            quickActionQuestion(quickActionsStepDialog);
                        } break;
                        case COMMENT: {
                            quickActionComment(quickActionsStepDialog);
                        } break;
                        case QUIZ: {
                            quickActionQuiz(quickActionsStepDialog);
                        } break;
                        case FEEDBACK: {
                            quickActionFeedback(quickActionsStepDialog);
                        } break;
                        case MATERIAL: {
                            quickActionMaterial(quickActionsStepDialog);
                        } break;
                    }
                }
            }
        });
    }

    /**
     * Adds a free-text step after the lecture step. On completion it sends the typed text for the
     * chosen lecture's activity ID through AskQuestion.
     */
    private void quickActionQuestion(final QuickActionsStepDialog quickActionsStepDialog) {
        View askView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_ask_new, null);
        final EditText toAsk = (EditText) askView.findViewById(R.id.editQuestion);

        quickActionsStepDialog.addStep(getString(R.string.askQuestion), askView
        ).setOnStepChangedListener( new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) {}

            @Override
            public void onPrevious(StepDialog.Step step) {}

            @Override
            public void onComplete() {
                // The new object is not stored anywhere: constructing it sends the request with
                // the object itself as the reply delegate.
                new AskQuestion(quickActionsStepDialog.getLecture().getActivityID(), toAsk.getText().toString());
            }
        }).create().show();
    }

    /**
     * Same shape as the question action, but with a comment layout and SendComment as the sender.
     */
    private void quickActionComment(final QuickActionsStepDialog quickActionsStepDialog) {
        View commentView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_comment, null);
        final EditText comment = (EditText) commentView.findViewById(R.id.editComment);

        quickActionsStepDialog.addStep(getString(R.string.sendComment), commentView
        ).setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) {}

            @Override
            public void onPrevious(StepDialog.Step step) {}

            @Override
            public void onComplete() {
                new SendComment(quickActionsStepDialog.getLecture().getActivityID(), comment.getText().toString());
            }
        }).create().show();
    }

    /**
     * Adds no step of its own, so completing the lecture step finishes the dialog. That completion
     * looks up the lecture's quiz using the user's token, showing a progress dialog while it
     * waits.
     */
    private void quickActionQuiz(final QuickActionsStepDialog quickActionsStepDialog) {
        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            private ProgressDialog dialog;
            // Set when the user cancels the progress dialog, so that the late reply is ignored.
            // The reply resets it, so a later completion on this listener starts clean.
            private boolean        canceled = false;

            @Override
            public void onNext(StepDialog.Step step) {}

            @Override
            public void onPrevious(StepDialog.Step step) {}

            @Override
            public void onComplete() {
                dialog = new ProgressDialog(mainActivity);
                dialog.setMessage(getString(R.string.progress_please_wait));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        canceled = true;
                    }
                });
                dialog.show();

                // user is dereferenced for its token without a null check; this path is reached
                // only through setupQuickActions, which runs only in the signed-in branch.
                Quiz.find(user.getTokenID(), String.valueOf(quickActionsStepDialog.getLecture().getActivityID()), new DefAPI(new Delegate() {
                    @Override
                    public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
                        // The progress dialog is dismissed on every reply, whether or not it was
                        // canceled.
                        dialog.dismiss();

                        if (canceled) {
                            canceled = false;
                        } else {
                            if (hasInternet) {
                                switch (response.getStatusLine().getStatusCode()) {
                                    case 200: {
                                        try {
                                            JSONArray data = result.getJSONArray("data");

                                            if (data.length() == 0) {
                                                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_quiz);
                                            } else {
                                                // Only the first quiz in data is opened; for
                                                // example, data [{quizID:7},{quizID:9}] opens quiz
                                                // 7. An empty array, or a missing data or quizID
                                                // key, shows the no-quiz snackbar instead.
                                                int quizID = data.getJSONObject(0).getInt("quizID");
                                                Intent intent = new Intent(mainActivity, DialogQuizActivity.class);
                                                intent.putExtra("quizID", quizID);
                                                mainActivity.startActivity(intent);
                                            }
                                        } catch (JSONException e) {
                                            SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_quiz);
                                        }
                                    } break;
                                    // Every status other than 200 ends in the network error
                                    // snackbar, because default falls through into the 500 case.
                                    default:
                                    case 500: {
                                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                                    }
                                }
                            } else {
                                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                            }
                        }
                    }

                    @Override
                    public Context getContext() {
                        return mainActivity;
                    }
                }));
            }
        }).create().show();
    }

    /**
     * Adds no step of its own. Completing the lecture step opens the feedback dialog activity with
     * the chosen lecture's activity ID as "activityID".
     */
    private void quickActionFeedback(final QuickActionsStepDialog quickActionsStepDialog) {
        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) {}

            @Override
            public void onPrevious(StepDialog.Step step) {}

            @Override
            public void onComplete() {
                Intent intent = new Intent(mainActivity, DialogFeedbackActivity.class);
                intent.putExtra("activityID", quickActionsStepDialog.getLecture().getActivityID());
                mainActivity.startActivity(intent);
            }
        }).create().show();
    }

    private void quickActionMaterial(final QuickActionsStepDialog quickActionsStepDialog) {
        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) {}

            @Override
            public void onPrevious(StepDialog.Step step) {}

            @Override
            public void onComplete() {
                Intent intent = new Intent(mainActivity, MaterialsActivity.class);
                // The chosen lecture's activity ID is passed under the "lectureID" extra.
                intent.putExtra("lectureID", quickActionsStepDialog.getLecture().getActivityID());
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        }).create().show();
    }

    /**
     * Names this fragment's tab; onResume passes the value to the bottom tab adapter.
     */
    @Override
    public EventActivity.Type getType() {
        return EventActivity.Type.MORE;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkListResultEvent(LinkService.LinkListResultEvent linkListResultEvent) {
        // Runs on the main thread. A non-null body is shown immediately and then handed to the
        // background save; a null body posts a request to load the stored copy instead.
        if (linkListResultEvent.response.body() != null) {
            List<LinkItem> linkItems = linkListResultEvent.response.body();

            loadLinkList(linkItems);

            EventBus.getDefault().post(new LinkService.LinkListSaveBDEvent(linkItems));
        } else {
            EventBus.getDefault().post(new LinkService.LinkListLoadFromBDEvent());
        }
    }

    /**
     * Runs on a background thread so the database read stays off the UI thread. The rows go back
     * by posting LinkListFromBDEvent, which the main-thread handler shows; if a SQLException
     * occurs, only the stack trace is printed and nothing is shown.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListLoadFromBDEvent(LinkService.LinkListLoadFromBDEvent linkListLoadFromBDEvent) {
        try {
            Dao<LinkItem, Integer> linkDao = ContentHelper.getDbHelper(getActivity()).getLinkDao();

            List<LinkItem> linkItems = linkDao.queryForAll();

            EventBus.getDefault().post(new LinkService.LinkListFromBDEvent(linkItems));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkListFromBDEvent(LinkService.LinkListFromBDEvent linkListFromBDEvent) {
        loadLinkList(linkListFromBDEvent.linkItems);
    }

    /**
     * Mirrors the web list into the local table on a background thread. A null or empty list
     * leaves the table untouched, so a previously stored list survives an empty reply.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListSaveBDEvent(LinkService.LinkListSaveBDEvent linkListSaveBDEvent) {
        if (linkListSaveBDEvent.linkItems != null && !linkListSaveBDEvent.linkItems.isEmpty()) {
            try {
                List<LinkItem> linksFromWeb = linkListSaveBDEvent.linkItems;

                Dao<LinkItem, Integer> linkDao = ContentHelper.getDbHelper(getActivity()).getLinkDao();
                List<LinkItem> linksFromBD = linkDao.queryForAll();

                // Deletes stored links that are absent from the new list, matching through
                // contains and therefore LinkItem.equals. For example, stored A, B, C against web
                // B, C, D deletes A, and the next loop writes B, C and D.
                for (LinkItem linkItemFromBD : linksFromBD) {
                    if (!linksFromWeb.contains(linkItemFromBD)) {
                        linkDao.delete(linkItemFromBD);
                    }
                }

                for (LinkItem linkItem : linksFromWeb) {
                    linkDao.createOrUpdate(linkItem);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called directly by the two main-thread handlers. It binds a fresh layout manager and adapter
     * on every call, and it does nothing before the view exists or for a null or empty list,
     * leaving the container as the layout defines it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    private void loadLinkList(List<LinkItem> linkItems) {
        if (rootView != null && linkItems != null && !linkItems.isEmpty()) {
            rootView.findViewById(R.id.linkContainer).setVisibility(View.VISIBLE);

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerLink);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);

            LinkAdapter linkAdapter = new LinkAdapter();
            linkAdapter.setDataList(linkItems);
            linkAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
                    // Each item view carries its LinkItem as its tag; a missing tag or a null link
                    // makes the tap do nothing.
                    LinkItem linkItem = (LinkItem) view.getTag();

                    if (linkItem != null && linkItem.getLink() != null) {
                        // Tracks the tap with the link's id in the slot where other calls pass the
                        // event ID.
                        mainActivity.tracking.track(new Tracking.Data(
                            linkItem.getId(),
                            "screen/company/link",
                            0,
                            new Date().getTime()
                        ));

                        Uri webpage = Uri.parse(linkItem.getLink());
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        // Starts the view intent only when some installed app resolves it.
                        // Otherwise the tap is ignored, which avoids ActivityNotFoundException.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
            });

            recyclerView.setAdapter(linkAdapter);
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume. Unregistering before super.onPause stops any
        // event handling once the fragment starts pausing.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 12 is the scanner launched from this fragment. Result 112 with data must carry a
        // "code" extra that parses as an int person ID (the sponsor scanner, left with Back,
        // answers 112 without data). Any failure, such as missing extras or a non-numeric code,
        // ends in the invalid QR code message. Result 1112 shows the permissions-denied message.
        if (requestCode == 12) {
            if (resultCode == 112 && data != null) {
                try {
                    String code = data.getExtras().getString("code");

                    // For example, a code of "42" opens PersonActivity with personID 42 and
                    // applies the slide transition.
                    int personID = Integer.parseInt(code);

                    Intent intent = new Intent(getActivity(), PersonActivity.class);
                    intent.putExtra("personID", personID);
                    getActivity().startActivity(intent);
                    GlobalContents.slideTransitionBegin(getActivity());
                } catch (Exception e) {
                    SnackbarHelper.make(rootView, R.string.snackbar_text_invalid_qrcode);
                }
            } else if (resultCode == 1112) {
                SnackbarHelper.make(rootView, R.string.all_permissions_denied);
            }
        }
    }

    /**
     * Sends a comment as soon as it is constructed and reports the outcome in a snackbar on the
     * host's coordinator layout. The token is read from globalContents at construction, not from
     * the user field.
     */
    class SendComment extends Delegate {
        public SendComment(int activityID, String message) {
            Comment.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(activityID), message, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (hasInternet) {
                // A 200 shows the comment-sent message. Any other status, and the no-internet
                // case, show the network error.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200: {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastCommentSent);
                    } break;
                    default:
                    case 500: {
                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                    }
                }
            } else {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    /**
     * Same flow as SendComment, but it creates a question and reports success with the
     * question-sent message.
     */
    class AskQuestion extends Delegate {
        public AskQuestion(int activityID, String message) {
            Question.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(activityID), message, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200: {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastYourQuestionWasSent);
                    } break;
                    default:
                    case 500: {
                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                    }
                }
            } else {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

}
