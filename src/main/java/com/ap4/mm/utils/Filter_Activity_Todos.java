package com.ap4.mm.utils;

import android.support.v4.app.FragmentActivity;

import com.ap4.mm.AP4Mobile;
import com.ap4.mm.DiscussionsList;
import com.ap4.mm.R;
import com.ap4.mm.model.Activity;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.ToDo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Classe que contém funções estáticas que permitem filtrar uma lista de Atividades (dada como argumento)
 */

public class Filter_Activity_Todos {

    /**
     * Static, so one value is shared by every caller in the process until something sets it again.
     */
    public static int atualFilter;
    public static boolean isSearchMode;

    // Botões do menu para filtrar as atividades/todos
    public static final int FILTER_BY_ASSIGNEES = R.id.option_filter_users_todos;
    /**
     * These are resource ids, not the 0..3 category values below, so they cannot be used as
     * indices into the date list.
     */
    public static final int FILTER_BY_DATE = R.id.date_todos;
    public static final int FILTER_BY_ACTIVITY = R.id.category;
    public static final int FILTER_MY_TODOS = R.id.myTodos;
    public static final int FILTER_COMPLETED_TODOS = R.id.completed;

    // Constantes que identificam as categorias Overdue, Today, This Week e Later
    public static final int OVERDUE = 0;
    /**
     * These values double as indices into the list built by filterBy_Date, so they must stay 0..3
     * and in the same order as the four categories added there.
     */
    public static final int TODAY = 1;
    public static final int THIS_WEEK = 2;
    public static final int LATER = 3;

    /**
     * Método que dada uma lista de atividades coloca os seus 'todos' separados numa nova lista pelas categorias
     * "Overdue", "Today", "This Week" e "Later"
     * A informação é dada pela Data final de cada ToDo
     * @param listFilter Lista de atividades a organizar
     * @return List<Activity>
     */
    public static List<Activity> filterBy_Date(List<Activity> listFilter, FragmentActivity context) {
        // Lista final que será retornada ao utilizador com a informação organizada por categorias
        List<Activity> finalListByActivity = new ArrayList<>();

        finalListByActivity.add(new Activity(context.getString(R.string.overdue), context.getString(R.string.overdue)));
        finalListByActivity.add(new Activity(context.getString(R.string.today), context.getString(R.string.today)));
        finalListByActivity.add(new Activity(context.getString(R.string.this_week), context.getString(R.string.this_week)));
        finalListByActivity.add(new Activity(context.getString(R.string.later), context.getString(R.string.later)));

        // Percorrer a lista todas as atividades do projeto (passada como argumento)
        for (Activity item : listFilter) {
            // Percorrer todos os "todos" da atividade item
            for (ToDo toDo : item.getM_listTodos()) {

                // Saber em que período se insere a data final do todo
                int posicao = todoInTime(toDo);

                // Colocar a categoria correta na lista que será retornada
                if (posicao >= 0) {
                    finalListByActivity.get(posicao).addTodo(toDo);
                }
            }
        }

        // "finalListByActivity" está organizada pelo tempo em categorias (NÃO DE ATIVIDADES)
        return finalListByActivity;
    }

    /**
     * Método que verifica dada uma lista geral do projeto (passada como argumento), os 'todos' de cada
     * atividade do projeto dado e coloca no ficheiro final, os que contêm o utilizador como assignee
     * e em categorias de tempo (Overdue, Today, This Week ou Later)
     * @param listFilter lista de todos a ser filtrada
     * @param context contexto da aplicação
     * @return List<Activity>
     */
    public static List<Activity> filterBy_MyToDos(List<Activity> listFilter, FragmentActivity context) {
        // Ficheiro final que será retornado ao utilizador com a informação organizada por categorias
        List<Activity> finalListByActivity ;

        // Organizar por categorias de tempo a partir da lista "listFilter" (passada como argumento)
        finalListByActivity = filterBy_Date(listFilter, context);

        // Criar coloborador com o ID e o nome do utilizador da sessão atual - Feito para comparar com os assignees
        // dos ToDos no for lá abaixo e verificar se este ToDo pertence ao utilizador
        Collaborator collaborator = new Collaborator(AP4Mobile.getInstance().getUserInfo().getUserId(), AP4Mobile.getInstance().getUserInfo().getName());

        // Percorrer a lista de categorias para filtrar os 'todos' do utilizador atual
        for (Activity activity : finalListByActivity) {

            // Inicializar a lista de todos que será "colocada" na noss atividade
            List<ToDo> filterList = new ArrayList();
            // Iterar a lista de todos da atividade atual
            for (ToDo todo : activity.getM_listTodos()) {
                // Se na lista de assingees do todo atual contiver um collaborator com o ID
                // e o name igual ao do collaborator que temos na sessão ATUAL
                if (todo.getAssignees().contains(collaborator)) {
                    // Adicionar o "todo" e esta lista final que será retornada
                    filterList.add(todo);
                }
            }

            // Atualizar a lista de todos da respetiva atividade pela que foi construida antes
            activity.setM_listTodos(filterList);
        }
        return finalListByActivity;
    }

    /**
     * Método que  filtra a lista de atividades dada para mostrar no card "My Todos"
     * @param list      Lista de atividades a ser filtrada para o cartão
     * @param context   Contexto da aplicação
     * @return Lista final a ser mostrada no cartão
     */
    public static List<ToDo> filterBy_MyToDosForCard(List<Activity> list, FragmentActivity context) {

        // Ao chamar o método auxiliar já me é retornada uma lista de atividades filtrada por categorias
        // Como para o cartão só necessito dos "To Dos" da categoria "Today"
        // retiro essa categoria da lista de atividades retornada
        List<ToDo> finalList = filterBy_MyToDos(list, context).get(TODAY).getM_listTodos();

        // Tem a esta altura a lista completa dos "today's todos" então construo uma
        // sublist para mostrar apenas X valores para não encher o cartão com muita informação
        if (!finalList.isEmpty()) {
            int start = 0;
            int end = finalList.size();
            // So mostro um numero previamente estabelecido de elementos
            if (end > DiscussionsList.NUMBER_DISCUSSIONS_ON_CARD) {
                end = DiscussionsList.NUMBER_DISCUSSIONS_ON_CARD;
            }
            // Construo uma nova lista com esses valores
            finalList = finalList.subList(start, end);
        }

        // subList returns a view backed by the Today list, not a copy. An empty Today list is
        // returned as it is, never null.
        return finalList;
    }

    /**
     * Método que filtra a lista completa de atividades do projeto pelos assignees dados como argumento
     * @param list  Lista a ser filtrada pelo colaborador
     * @return Activity
     */
    public static List<Activity> filterBy_Assignees(List<Activity> list, List<Collaborator> collaboratorsSelected) {
        // Lista final a ser retornada
        List<ToDo> finalListByActivity = new ArrayList<>();

        // Percorrer a lista de todas as atividades do projeto e aceder à lista de todos de cada uma
        for (Activity activityAux : list) {
            for (ToDo todo : activityAux.getM_listTodos()) {
                // Agora vamos buscar a lista de colaboradores de cada um dos seus todos
                // E vemos se cada um desses colaboradores existe na lista de colaboradores passada como argumento
                for (Collaborator collaborator : collaboratorsSelected) {
                    if (todo.getAssignees().contains(collaborator)) {
                        finalListByActivity.add(todo);
                        break;
                    }
                }
            }
        }

        return postTodosInActivities(finalListByActivity);
    }

    /**
     * Método que filtra uma lista de Todos pelo nome de um ToDo
     * @param text string a pesquisar
     * @return lista filtrada
     */
    public static List<ToDo> filterByText(String text, List<ToDo> listToDos) {
        // Criar nova lista de todos que respeitam o filtro
        List<ToDo> listFiltered = new ArrayList<>();
        // Procurar ToDos que queremos mostrar consoante o filtro dado
        if (text != null && !text.trim().equals("")) {
            // Null, empty or blank text returns an empty list, not the full list. Matching is a
            // case-insensitive substring test with both sides trimmed.
            for (ToDo item : listToDos) {
                // Verificar se o ToDo "item" deve ser colocado na listFiltered
                // pelo nome das tarefas
                if (item.getName().toLowerCase().trim().contains(text.toLowerCase().trim())) {
                    listFiltered.add(item);
                }
            }
        }
        return listFiltered;
    }




    /**
     * ========= MÉTODOS AUXILIARES ===============
     */

    /**
     * Método que dada uma lista de 'todos' (supostamente todos da mesma atividades, ou não), os coloca na sua
     * atividade correspondente num novo ficheiro
     * @param listTodos Lista de 'todos' a filtrar
     * @return lista de atividades, todas começando com uma lista de 'todos' vazia, acrescentando os 'todos' (da lista)
     * à respetiva atividade
     */
    public static List<Activity> postTodosInActivities(List<ToDo> listTodos) {
        // Criar um novo ficheiro onde vamos guardar as atividades que respeitam as condições do argumento
        List<Activity> listActivityCompleted = new ArrayList<>();

        // Ciclo para introduzir apenas as atividades retiradas da lista 'listTodos' passada antes como argumento
        for (ToDo m : listTodos) {
            if (!listActivityCompleted.contains(m.getActivity())) {
                // Adicionar na nossa lista final uma cópia vazia da atividade (a lista de 'todos' da
                // atividade partilhada fica inteira) para adicionar os todos a mais tarde
                listActivityCompleted.add(new Activity(m.getActivity().getActivityId(), m.getActivity().getDescription()));
            }
        }

        // Ciclo para introduzir os todos da lista 'listTodo' na lista da atividade correspondente
        for (ToDo t : listTodos) {
            for (Activity act : listActivityCompleted) {
                // Verificar se os IDs são iguais - Significa que o todo 't' pertence à atividade 'act'
                if (t.getActivity().getActivityId().equals(act.getActivityId())) {
                    // Adicionar o 'todo' na atividade em causa
                    act.addTodo(t);
                }
            }
        }
        return listActivityCompleted;
    }

    /**
     * Método que verifica a data final de um todo e o coloca na categoria da data atual
     * @param todo  'todo' a ser verificado
     * @return int  categoria da data do todo
     */
    private static int todoInTime(ToDo todo) {
        // Saber em que período se insere a data final
        try {

            // Converter a data final num formato útil (dia/mes/ano)
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // Formatting and parsing today through dd/MM/yyyy drops the time of day, so both dates
            // sit at local midnight and the difference is in whole days.
            Date todayDate = sdf.parse(sdf.format(new Date()));

            Date finalDate = new SimpleDateFormat("dd/MM/yyyy").parse(todo.getEndDate());

            // 1000*60*60*24 = 86,400,000 ms per day. An end date 10 days ahead gives 864,000,000 /
            // 86,400,000 = 10, which is LATER.
            long diffDates = Math.round((finalDate.getTime() - todayDate.getTime()) / (double) (1000 * 60 * 60 * 24));

            // A data final já passou
            if (diffDates < 0) {
                return OVERDUE;

                // A data final é hoje
            } else if (diffDates == 0) {
                return TODAY;

                // A data final ainda NÃO chegou
            } else {
                // Verificar se estamos dentro dos 7 dias
                if (diffDates > 0 && diffDates < 8) {
                    return THIS_WEEK;

                } else if (diffDates >= 8) {
                    return LATER;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        // The branches above cover every value of diffDates, so -1 is never returned.
        // filterBy_Date still skips negative results.
        return -1;
    }

}
