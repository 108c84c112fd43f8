/*
 * Shows one project's dashboard: a header with dates, progress and collaborator avatars, a card of
 * the user's open to-dos and a card of recent discussions. onCreate reads the project from the app
 * singleton, shows a loading dialog and starts the to-do and discussion requests;
 * onActivityCreated starts the collaborator request and wires the card headers and recyclers. Each
 * Volley response arrives later and fills its card, first checking that the view or activity still
 * exists. Toolbar, floating menu and navigation go through host-supplied interfaces, and the
 * toolbar and floating menu are reset in onDestroyView.
 */
package com.ap4.mm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.model.Activity;
import com.ap4.mm.model.CollaboratorProject;
import com.ap4.mm.model.Discussion;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.utils.Filter_Activity_Todos;
import com.ap4.mm.utils.ManageFragmentsInterface;
import com.ap4.mm.utils.MyVolley;
import com.ap4.mm.utils.ProjectFabInterface;
import com.ap4.mm.utils.ProjectSearchInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class ProjectDashboardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{



    private SwipeRefreshLayout swipeRefresh;
    private ProjectToolbarInterface projectToolbarInterface;
    private ProjectFabInterface projectFabInterface;
    private ProjectSearchInterface projectSearchInterface;
    private ManageFragmentsInterface manageFragmentsInterface;
    public Project project;

    private View view;
    private  RecyclerView todosRecycler;
    private AdapterTodos adapterTodos;
    private AdapterDiscussionsList adapterDiscussion;
    private AdapterActivities adapterActivities;
    private boolean loading;


    /**
     * Shared instance that newInstance hands out and fills in; onDestroy clears it only while it
     * still points at the fragment being destroyed.
     */
    public static ProjectDashboardFragment instance = null;

    /**
     * Request code for the to-do details screen, matched again in onActivityResult.
     */
    private final int TODO_DETAILS_ACTIVITY = 0;
    public final int NEW_TODO_ACTIVITY = 1;
    private RecyclerView discussionRecycler;
    private LoadingDialog dialog;

    private int mBaseTranslationY;

    public ProjectDashboardFragment() {
    }

    /**
     * Every call returns the same shared instance, creating it when none is held. The four
     * callbacks are overwritten on each call, so the latest caller's interfaces are used. A null
     * args keeps whatever arguments an earlier call set.
     */
    public static ProjectDashboardFragment newInstance(ProjectToolbarInterface projectToolbarInterface, ProjectFabInterface projectFabInterface,ProjectSearchInterface projectSearchInterface,ManageFragmentsInterface manageFragmentsInterface,Object args) {
        if (instance == null){
            instance = new ProjectDashboardFragment();
        }
        instance.projectToolbarInterface = projectToolbarInterface;
        instance.projectFabInterface = projectFabInterface;
        instance.projectSearchInterface = projectSearchInterface;
        instance.manageFragmentsInterface = manageFragmentsInterface;

        if(args!= null){
            // args is typed as Object but must be a Bundle, otherwise this cast throws
            // ClassCastException.
            instance.setArguments((Bundle) args);
        }

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        loading=false;

        // Read once here; onCreateView depends on it, so the project must already be set in the
        // app singleton before this fragment is created.
        project  = AP4Mobile.getInstance().getProjectInfo();
        dialog= new LoadingDialog(getActivity());
        adapterActivities = new AdapterActivities(getContext(), null);
        // The dialog is shown before both requests start and is dismissed by the discussions
        // success path or by either request's error listener.
        dialog.show();
        loadAllMyTodos();
        loadDiscussions("");

        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Project").setAction("Dashboard").build());

    }




    @Override
    public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.project_dashboard_global, container, false);


        ((TextView)view.findViewById(R.id.txtStartDate)).setText(project.getStartDate());
        ((TextView)view.findViewById(R.id.txtEndDate)).setText(project.getEndDate());
        ((TextView)view.findViewById(R.id.txtProgress)).setText(project.getProgress()+"%");

        ((ProgressBar) view.findViewById(R.id.vertical_progressbar)).setProgress(Integer.parseInt(project.getProgress()));


        // Runs each time a view is built; onDestroyView reverses the scroll flag and the floating
        // menu, so these two calls stay paired.
        projectToolbarInterface.initToolbar();
        projectToolbarInterface.setTitle(project.getName());
        projectToolbarInterface.setScrollFlags(false);
        initFabMenuButton();



        ScrollView scrollView = (ScrollView) view.findViewById(R.id.cards_scroll);
        scrollView.setFocusable(false);

        return view;
    }






    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the view the collaborator response writes into already
        // exists.
        loadCollaborators();

        initMyTodosCard();
        initMyDiscussionsCard();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK updates the card; a cancelled details screen leaves the list exactly as
        // it was.
        if(resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
                case TODO_DETAILS_ACTIVITY: {

                    ToDo newTodo = (ToDo) data.getSerializableExtra("todo");

                    // The returned object is a new copy, so the old entry is found by id rather
                    // than by reference.
                    String id = newTodo.getId();
                    int position = adapterTodos.getPositionOfToDoById(id);
                    ToDo oldToDo= adapterTodos.getTodoById(id);

                    // Unless the parent id equals the fixed id compared here, the to-do also sits
                    // in its parent's sub-to-do list, so the old entry is removed and the new one
                    // added there, which places it at the end of that sub-list.
                    if (!newTodo.getParentId().equals("00000000-0000-0000-0000-000000000000")) {
                        adapterTodos.getTodoById(newTodo.getParentId()).getSubToDos().remove(oldToDo);
                        adapterTodos.getTodoById(newTodo.getParentId()).getSubToDos().add(newTodo);
                    }

                    // Replaced at the position the id had before, so the card keeps its order and
                    // the selection follows the new object.
                    adapterTodos.getM_listToDos().set(position,newTodo);
                    adapterTodos.setToDoSelected(newTodo);
                    adapterTodos.notifyDataSetChanged();


                    break;
                }

            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the toolbar scroll behaviour and hides the floating menu so the next screen
        // does not inherit the dashboard's setup.
        projectToolbarInterface.setScrollFlags(true);
        projectFabInterface.closeMenuFab();
        projectFabInterface.hideMenuFab();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer fragment may already be stored in instance; the identity check keeps it from
        // being cleared.
        if (instance == this) {
            instance = null;
        }


    }

    private void loadCollaborators() {

        //Execute webService in background
        Project.getCollaboratorsFromProject(
                getActivity(),
                null,
                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {



                        // TypeToken carries the generic Collection type so Gson can parse the JSON
                        // array into CollaboratorProject objects.
                        final Gson gson = new Gson();
                        Type collectionType = new TypeToken<Collection<CollaboratorProject>>() {}.getType();
                        Collection<CollaboratorProject> collectionCollaborator=gson.fromJson(response.toString(), collectionType);

                        // The response can arrive after the view is destroyed or the fragment is
                        // detached; then nothing is inflated and the avatars are skipped.
                        if(view != null && getActivity() != null && view.findViewById(R.id.task_images_assignees)!=null) {

                            LinearLayout rlAssignees = (LinearLayout) view.findViewById(R.id.task_images_assignees);

                            // Clears avatars from any earlier load so a repeated request does not
                            // duplicate them.
                            rlAssignees.removeAllViewsInLayout();
                            Iterator<CollaboratorProject> i = collectionCollaborator.iterator();
                            while (i.hasNext()) {

                                CollaboratorProject collaboratorProject = i.next();
                                //Get the layout
                                RelativeLayout user = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.user_image, null);

                                // The thumbnail URL is built from the upload base string and the
                                // collaborator's id.
                                String url = getActivity().getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + collaboratorProject.getId();

                                MyVolley.loadCollaboratorImage((NetworkImageView) user.findViewById(R.id.userImage), url);

                                TextView txtUser = (TextView) user.findViewById(R.id.userName);
                                // Only the first word of the name is shown: "first second" becomes
                                // "first", and a single-word name is shown unchanged.
                                if (collaboratorProject.getName().contains(" "))
                                    txtUser.setText(collaboratorProject.getName().substring(0, collaboratorProject.getName().indexOf(" ")));
                                else
                                    txtUser.setText(collaboratorProject.getName());

                                txtUser.setVisibility(View.VISIBLE);

                                rlAssignees.addView(user);

                            }
                        }


                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    // Errors are ignored, so the avatar row keeps whatever it showed before.
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    }
                }

        );
    }

    private void initFabMenuButton()
    {
        // Opens the to-do list screen with the New_ToDo flag set in its arguments.
        View.OnClickListener clickAddTodo=new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Bundle bundle = new Bundle();
                bundle.putBoolean("New_ToDo", true);
                manageFragmentsInterface.openFragment(ActivityFragment.newInstance(projectToolbarInterface,projectSearchInterface,projectFabInterface,manageFragmentsInterface,bundle),true,4);


            }
        };



        // Opens the discussion list with the InsertDiscussion flag, then closes and hides the
        // floating menu.
        View.OnClickListener clickAddDiscussion=new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle args = new Bundle();
                args.putBoolean("InsertDiscussion",true);
                manageFragmentsInterface.openFragment(ListDiscussionsFragment.newinstance(projectToolbarInterface,projectSearchInterface,projectFabInterface,args),true,7);

                projectFabInterface.closeMenuFab();
                projectFabInterface.hideMenuFab();


            }
        };

        View.OnClickListener clickInviteCollaborator=new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                projectFabInterface.closeMenuFab();
                manageFragmentsInterface.openFragment(InviteCollaboratorFragment.newinstance(projectToolbarInterface,null),true,8);

                projectFabInterface.closeMenuFab();
                projectFabInterface.hideMenuFab();


            }
        };

        // Company power users get a three-entry menu that adds inviting collaborators; every other
        // user gets the to-do and discussion entries only.
        projectFabInterface.showMenuFab();

        if(AP4Mobile.getInstance().getUserInfo().isCompanyPowerUser())
        {
            projectFabInterface.initMenuFabButton_3(getString(R.string.task_fill_name), getString(R.string.add_discussion),getString(R.string.invite_collaborators),R.drawable.add_task_white, R.drawable.add_discussions_white,R.drawable.invite_fab,clickAddTodo,clickAddDiscussion,clickInviteCollaborator);
        }
        else
        {
            projectFabInterface.initMenuFabButton_2(getString(R.string.task_fill_name), getString(R.string.add_discussion), R.drawable.add_task_white, R.drawable.add_discussions_white,clickAddTodo,clickAddDiscussion);
        }


    }

    @Override
    public void onRefresh() {

        // Only stops the refresh indicator; no data is reloaded.
        swipeRefresh.setRefreshing(false);
    }


    //----------------------------------------CARDS--------------------------------------------------------------
     private void initMyTodosCard() {

        // Both cards reuse the same inner ids, so the title and header are looked up inside this
        // card's own root.
        View v = getView().findViewById(R.id.todos_card);
        TextView title = (TextView) v.findViewById(R.id.titleMenu);

        RelativeLayout header = (RelativeLayout) v.findViewById(R.id.headerCard);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The header opens the full to-do list with no arguments, unlike the floating menu
                // entry, which sets New_ToDo.
                manageFragmentsInterface.openFragment(ActivityFragment.newInstance(projectToolbarInterface,projectSearchInterface,projectFabInterface,manageFragmentsInterface,null),true,4);

            }
        });



        title.setText(getResources().getString(R.string.todos_for_today));


         todosRecycler = (RecyclerView) getView().findViewById(R.id.listcard);

    }

    private void initMyDiscussionsCard() {

        View v = getView().findViewById(R.id.discussion_card);
        TextView title = (TextView) v.findViewById(R.id.titleMenu);

        title.setText(getResources().getString(R.string.last_discussion_updated));
        // The discussion list is made visible up front, while the to-do list is shown only once a
        // non-empty result arrives.
        v.findViewById(R.id.listcard).setVisibility(View.VISIBLE);


        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.headerCard);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Opens the full discussion list and hides the floating menu, which that screen
                // does not use.
                manageFragmentsInterface.openFragment(ListDiscussionsFragment.newinstance(projectToolbarInterface,projectSearchInterface,projectFabInterface,null),true,7);
                projectFabInterface.hideMenuFab();


            }
        });


         discussionRecycler = (RecyclerView) v.findViewById(R.id.listcard);
    }


    private void loadAllMyTodos()
    {


        ToDo.getOpenTodos(
                getActivity(),
                null,
                new com.android.volley.Response.Listener<JSONArray>()
                {
                    @Override
                    public void onResponse(JSONArray response)
                    {

                        // The array is parsed into a generic collection and copied into a list,
                        // because the card filter and adapter take a List.
                        final Gson gson = new Gson();
                        List<ToDo> listTodos = new ArrayList<ToDo>();
                        Type collectionType = new TypeToken<Collection<ToDo>>() {}.getType();
                        Collection<ToDo> collectionTodos=gson.fromJson(response.toString(), collectionType);


                        listTodos.clear();
                        listTodos.addAll(collectionTodos);


                        insertDataInToDosCards(listTodos);

                    }
                }
                ,
                new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {

                        // Dismisses the shared loading dialog and shows a toast only while still
                        // attached, since the toast needs an activity context.
                        dialog.dismiss();

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), volleyError.getMessage(), Toast.LENGTH_SHORT).show();




                    }
                });


    }

    public void loadDiscussions(String type) {

        if (type.equals("") )
        {


        }




        // Requests only as many discussions as the card shows, the count held in
        // DiscussionsList.NUMBER_DISCUSSIONS_ON_CARD.
        Discussion.getDiscussionsByAmmount(
                getActivity(),
                DiscussionsList.NUMBER_DISCUSSIONS_ON_CARD,
                null,
                new com.android.volley.Response.Listener<JSONArray>()
                {
                    @Override
                    public void onResponse(JSONArray response)
                    {

                        final Gson gson=new Gson();
                        Type collectionType = new TypeToken<Collection<Discussion>>() {}.getType();
                        ArrayList<Discussion> m_listDisc = new ArrayList<>();


                        Collection<Discussion> colldis =  gson.fromJson(response.toString(),collectionType);

                        Iterator<Discussion> i =colldis.iterator();
                        while(i.hasNext())
                        {
                            Discussion d = i.next();
                            m_listDisc.add(d);
                        }

                        insertDataInDiscussionsCards(m_listDisc);
                        // Dismissed only after the card is filled, so the dialog covers the
                        // dashboard until discussions are in place.
                        dialog.dismiss();


                    }
                }


                , new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.dismiss();
                // The adapter only exists once discussions have been loaded successfully
                if (adapterDiscussion != null) {
                    LoadingDialog.dismissDialog(adapterDiscussion.getLoadingDialog());
                    // Empties the card's current list on a failed reload.
                    adapterDiscussion.getList().clear();
                }


            }
        });

    }




    private void insertDataInToDosCards(List<ToDo> m_listToDos) {


        // The response can arrive after the view is gone; then the result is dropped.
        if (getView() == null) {
            return;
        }

        // The card filter takes a list of Activity objects, so the to-dos are wrapped in one
        // placeholder Activity before filtering.
        List<Activity> m_list = new ArrayList<>();
        Activity dummy = new Activity("dummy", "dummy");

        dummy.setM_listTodos(m_listToDos);

        m_list.add(dummy);

        // The filter decides which of the open to-dos appear on the card; an empty result shows
        // the no-data placeholder.
        List<ToDo> list = Filter_Activity_Todos.filterBy_MyToDosForCard(m_list,getActivity());


        if (list.isEmpty()) {
            View nodata = getActivity().findViewById(R.id.todos_card).findViewById(R.id.nodatacard);
            TextView t = (TextView) nodata.findViewById(R.id.no_data_list);
            t.setText(getString(R.string.notodos_today));

            ImageView img = (ImageView) nodata.findViewById(R.id.imagePhoto);
            img.setBackground(getResources().getDrawable(R.drawable.module_approvals));

            nodata.setVisibility(View.VISIBLE);

        } else {

            Activity todosCardDummy = new Activity("dummy", "dummy");


            getView().findViewById(R.id.listcard).setVisibility(View.VISIBLE);


            // A new adapter is built for every result, replacing any earlier one, and
            // onActivityResult then works against it.
            adapterTodos = new AdapterTodos(null, getActivity(), todosCardDummy);

            adapterTodos.setCard(true);
            adapterTodos.setItemClickListener(new AdapterTodos.OnItemClickListener() {
                @Override
                public void onItemClick(View v) {


                    // Each row's tag holds its position in the adapter's list.
                    ToDo todo = adapterTodos.getM_listToDos().get((Integer) v.getTag());
                    adapterTodos.setToDoSelected(todo);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("todo", adapterTodos.getTodoById(todo.getId()));

                    Intent myIntent = new Intent(getActivity(), TodoDetailsActivity.class);
                    myIntent.putExtras(bundle);
                    startActivityForResult(myIntent, TODO_DETAILS_ACTIVITY);


                }
            });


            LinearLayoutManager layout = new LinearLayoutManager(getContext());

            todosRecycler.setLayoutManager(layout);
            todosRecycler.setAdapter(adapterTodos);


            // The list is handed over after the adapter is attached to the recycler.
            adapterTodos.setM_listToDos(list);

        }


    }



    private void insertDataInDiscussionsCards(ArrayList<Discussion> m_listDisc) {

        // The full list goes into DiscussionsList before the activity check, so it is stored even
        // when the fragment is already detached.
        DiscussionsList.setListDiscussion(m_listDisc);

        // DiscussionsList picks the discussions for the card from the loaded list; an empty pick
        // shows the no-data placeholder.
        List<Discussion> discussion_list = DiscussionsList.getAllDiscussionsForCard(m_listDisc);

        if (getActivity() == null) {
            return;
        }

        if (discussion_list.isEmpty()) {
            View nodata = getActivity().findViewById(R.id.discussion_card).findViewById(R.id.nodatacard);

            TextView t = (TextView) nodata.findViewById(R.id.no_data_list);
            t.setText(getString(R.string.nodiscussions));



            ImageView img = (ImageView) nodata.findViewById(R.id.imagePhoto);
            img.setBackground(getResources().getDrawable(R.drawable.discussions));



            nodata.setVisibility(View.VISIBLE);

        } else {

            adapterDiscussion = new AdapterDiscussionsList(getActivity(), null);

            adapterDiscussion.setCard(true);


            adapterDiscussion.setOnItemClickListener(new AdapterDiscussionsList.OnItemClickListener() {
                @Override
                public void onItemClick(View view) {

                    // The row's tag holds its position, used to fetch the tapped discussion from
                    // the adapter's list.
                    int position = (int) view.getTag();

                    Discussion discussion = (Discussion) adapterDiscussion.getList().get(position);

                    adapterDiscussion.setSelectedDiscussion(discussion);

                    Bundle bundle = new Bundle();
                    bundle.putString("discussionId", discussion.getDiscussionId());
                    bundle.putString("discussionName", discussion.getTitle());


                    // The comments screen is opened only when the host is ProjectMainActivity;
                    // under any other host a tap only marks the discussion as selected.
                    if (getActivity() instanceof ProjectMainActivity) {
                        ((ProjectMainActivity) getActivity()).openFragmentDiscussionComments(bundle);
                        projectFabInterface.hideMenuFab();
                    }
                }
            });


            // Vertical scrolling is turned off so this list does not scroll on its own inside the
            // page's ScrollView.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()){

                @Override
                public boolean canScrollVertically() {
                    return false;
                }

            };

            discussionRecycler.setLayoutManager(layoutManager);
            discussionRecycler.setAdapter(adapterDiscussion);

            // The list is set after the adapter is attached, and notifyDataSetChanged then redraws
            // the card.
            adapterDiscussion.setList(discussion_list);
            adapterDiscussion.notifyDataSetChanged();


        }
    }




}
