/*
 * Runs the opponent-choice screen as a state machine held in the inherited state field. State 0
 * shows the machine and online options, 6 lists recent opponents from the store, 2 waits for a
 * name search reply from the network client, 3 confirms one opponent, 4 lists similar players and
 * 5 shows a message until any tap. States 1 and 100 poll the network client for an auth result and
 * pass it to the activity. Each frame, update turns touches and network state into state changes,
 * and render draws the current state from the same fields.
 */
package game;

import android.graphics.Color;

import app.game.GameActivity;
import app.game.NetworkClient;

import com.pellania.elburro.ElBurro;
import com.pellania.elburro.GameCreationScreen;
import com.pellania.elburro.MatchListScreen;
import com.pellania.elburro.R;

import java.util.List;

import framework.GameContext;
import framework.GameState;
import framework.Graphics;
import framework.Input.TouchEvent;

public class OpponentScreen extends GameState{
    /**
     * Depending on state, this holds the comma-joined id,name pairs of a list, the single chosen
     * name, or a message text. Both render and the touch hit tests split it.
     */
    String opponentNames;
    int opponentId;
    /**
     * Indexed by row: a pressed row is drawn 5 pixels down and right until the next touch-up
     * resets it. Lists therefore must stay within five rows.
     */
    int[] nameOffsets={0,0,0,0,0};					//offsets para efecto focus
    int[] buttonOffsets={0,0,0,0,0};
    /**
     * Set to 5 on a touch-down over the other-player button and reset to 0 on any touch-up in
     * state 6. It serves both as the press flag and as the drawing offset of that button.
     */
    int anotherPressFrames=0;						//carga efecto presed de los botones
    /**
     * True when the opponent in state 3 came from the recent list, so confirming does not save it
     * again. A fresh search reply clears it.
     */
    boolean fromRecent=false;

    /**
     * The context must be a GameActivity, because the cast fails otherwise.
     */
    public OpponentScreen(GameContext context) {
        super(context);
        ((GameActivity)context).hidePrivacyLinkOnUi();
    }

    @Override
    public void update(float deltaTime) {

        List<TouchEvent> touchEvents = context.getInput().getTouchEvents();
        context.getInput().clearEvents();	//depues de consultar los eventos de toque, siempre borrar

        // Only the touch-driven states use the event list; in states 1, 2 and 100 the events read
        // above are discarded.
        if(state==0)
        {
            int len = touchEvents.size();		//tamaño del vector de eventos de toque
            for(int i = 0; i < len; i++)
            {
                TouchEvent event = touchEvents.get(i);

                // Actions fire on touch-up; touch-down only sets the pressed offsets further
                // below.
                if(event.type == 1)		//toque levantado
                {
                    // Machine option: opens game creation with opponent id 0 and the localized
                    // machine name. It passes whatever local id is stored, which is -1 when no
                    // user is registered.
                    if(isTouchInside(event, 60, 235, 360, 150))
                    {
                        if(GameStore.soundEnabled)
                            Assets.clickSound.play(1);
                        String localName=context.getStore().localName;
                        int localId=context.getStore().localId;
                        context.setScreen(new GameCreationScreen(context,localId,localName,0,context.getString(R.string.machine)));
                        return;
                    }

                    if(isTouchInside(event, 30, 385, 420, 150))
                    {
                        // Online play needs a local user; with one, the recent opponents are
                        // listed, or the search by name opens when there are none.
                        if(context.getStore().localId==-1)
                            context.showPopup(3);
                        else
                        {
                            opponentNames=context.getStore().listRemoteUsers();
                            if(opponentNames.equals(""))
                                context.showPopup(1);
                            else
                                state=6;
                        }
                    }

                    // Any touch-up not consumed above clears the pressed look of both options.
                    nameOffsets[0]=0;
                    nameOffsets[1]=0;
                }

                if(event.type == 0)		//toque presionado
                {
                    if(isTouchInside(event, 30, 235, 420, 150))
                    {
                        nameOffsets[0]=5;
                    }
                    if(isTouchInside(event, 30, 385, 420, 150))
                    {
                        nameOffsets[1]=5;
                    }
                }
            }
        }
        else if(state==1)
        {
            // On Ready the client is set back to Idle before the result is passed on, so the next
            // frame does not report it again. Error and Timeout both report code 1.
            if(context.getNetworkClient().state== NetworkClient.ConnectionState.Ready)
            {
                context.getNetworkClient().state= NetworkClient.ConnectionState.Idle;
                ((ElBurro)context).handleAuthResult(0);

                //estado inicial
                state=0;
            }
            else if(context.getNetworkClient().state== NetworkClient.ConnectionState.Error || context.getNetworkClient().state== NetworkClient.ConnectionState.Timeout)
            {
                context.getNetworkClient().state= NetworkClient.ConnectionState.Idle;
                ((ElBurro)context).handleAuthResult(1);

                //estado inicial
                state=0;
            }
        }
        else if(state==2)
        {
            String postData;

            if(context.getNetworkClient().state== NetworkClient.ConnectionState.Ready)
            {
                context.getNetworkClient().state= NetworkClient.ConnectionState.Idle;
                // The reply is classified by its field count. "-1" means no match. Exactly three
                // fields mean one exact match, with the id first and the name second. Any other
                // count is read as id,name pairs of similar players, so four fields give a two-row
                // list in state 4.
                postData=context.getNetworkClient().response;
                fromRecent=false;
                if(!postData.equals("-1"))
                {
                    String opp[]=postData.split(",");
                    if(opp.length==3)				//si el oponte fue encontrado
                    {
                        opponentId=Integer.parseInt(opp[0]);
                        opponentNames=opp[1];
                        state=3;
                    }
                    else								//lista de jugadores similares
                    {
                        opponentNames=postData;
                        state=4;
                    }
                }
                else
                {
                    // State 5 reuses opponentNames as the message text it draws.
                    opponentNames=context.getString(R.string.oppNotFound);
                    state=5;
                }
            }
            else if(context.getNetworkClient().state== NetworkClient.ConnectionState.Error || context.getNetworkClient().state== NetworkClient.ConnectionState.Timeout)		//ocurrio un error en la conexion
            {
                context.getNetworkClient().state= NetworkClient.ConnectionState.Idle;
                opponentNames=context.getString(R.string.noconnection);
                state=5;
            }
        }
        else if(state==3)									//mostrar nombre del otro jugador
        {
            int len = touchEvents.size();		//tamaño del vector de eventos de toque
            for(int i = 0; i < len; i++)
            {
                TouchEvent event = touchEvents.get(i);

                if(event.type == 1)
                {
                    // The confirm area is the single 59-pixel row under the heading where the name
                    // is drawn.
                    if(isTouchInside(event, 30, 235, 420, 59))
                    {
                        if(GameStore.soundEnabled)
                            Assets.clickSound.play(1);
                        // Picking one's own id shows a message instead of starting a game.
                        if(opponentId==context.getStore().localId)
                        {
                            opponentNames=context.getString(R.string.youcant);
                            state=5;
                            nameOffsets[0]=0;
                            return;
                        }
                        else
                        {
                            //salva el otro jugador en la lista de jugadores si no ha sido seleccionado de ellos
                            if(!fromRecent)
                            {
                                // saveRemoteUser may skip the insert when the users table already
                                // holds six rows, but the game still starts.
                                context.getStore().saveRemoteUser(opponentNames, opponentId);
                                fromRecent=false;
                            }

                            // Leaves with the stored local id and name and the chosen opponent.
                            // The return stops any remaining events from being handled on the
                            // replaced screen.
                            context.setScreen(new GameCreationScreen(context,context.getStore().localId,context.getStore().localName,opponentId,opponentNames));
                            return;
                        }
                    }
                    else
                    {
                        nameOffsets[0]=0;
                    }
                }

                if(event.type == 0)
                {
                    if(isTouchInside(event, 30, 235, 420, 59))
                        nameOffsets[0]=5;
                }
            }
        }
        else if(state==4)									//mostrar lista de jugadores similares
        {
            int len = touchEvents.size();		//tamaño del vector de eventos de toque
            for(int i = 0; i < len; i++)
            {
                TouchEvent event = touchEvents.get(i);
                // Rows are 59 pixels tall from y 305, one per id,name pair. A list of six fields
                // gives three rows and a hit area from y 306 to 481.
                int nPlayers=opponentNames.split(",").length/2;

                if(event.type == 1)
                {
                    if(isTouchInside(event, 60, 305, 360, nPlayers*59))
                    {
                        // Example: a release at y 400 gives (400-305)/59 = 1, the second pair,
                        // whose id is field 2 and whose name is field 3.
                        int index=(event.y-305)/59;
                        String []splitted=opponentNames.split(",");
                        opponentId=Integer.parseInt(splitted[index*2]);
                        // opponentNames now holds only the chosen name, so the similar-player list
                        // is gone once state 3 is entered.
                        opponentNames=splitted[index*2+1];
                        state=3;
                    }

                    nameOffsets[0]=0;
                    nameOffsets[1]=0;
                    nameOffsets[2]=0;
                }

                if(event.type == 0)
                {
                    if(isTouchInside(event, 30, 305, 420, nPlayers*59))
                    {
                        int index=(event.y-305)/59;
                        nameOffsets[index]=5;
                    }
                }
            }
        }
        else if(state==5)									//mostrar mensaje de que no ha sido posible encontrar jugadores similares, o problemas de conectividad, solo se espera un toque
        {
            int len = touchEvents.size();		//tamaño del vector de eventos de toque
            for(int i = 0; i < len; i++)
            {
                TouchEvent event = touchEvents.get(i);
                if(event.type == 1)
                {
                    state=0;
                    return;
                }
            }
        }
        else if(state==6)									//lista recientes
        {
            int len = touchEvents.size();		//tamaño del vector de eventos de toque
            for(int i = 0; i < len; i++)
            {
                TouchEvent event = touchEvents.get(i);
                // Rows here are 60 pixels tall from y 235, matching the rows drawn by render.
                int nPlayers=opponentNames.split(",").length/2;

                if(event.type == 1)
                {
                    // The delete column, x 361 to 418, is tested before the name area, x 61 to
                    // 418, so a tap over the cross deletes rather than selects.
                    if(isTouchInside(event, 360, 235, 60, nPlayers*60))		//boton de eliminar
                    {
                        // Example: y 300 gives (300-235)/60 = 1, deleting the second listed id.
                        // The list is then reloaded from the store, and render falls back to state
                        // 0 if it became empty.
                        int index=(event.y-235)/60;
                        opponentId=Integer.parseInt(opponentNames.split(",")[index*2]);
                        context.getStore().deleteUser(opponentId);
                        opponentNames=context.getStore().listRemoteUsers();
                        state=6;
                    }
                    else if(isTouchInside(event, 60, 235, 360, nPlayers*60))	//nombre del jugador
                    {
                        if(GameStore.soundEnabled)
                            Assets.clickSound.play(1);
                        int index=(event.y-235)/60;
                        String[] splitted=opponentNames.split(",");
                        opponentId=Integer.parseInt(splitted[index*2]);
                        opponentNames=splitted[index*2+1];
                        // Marks the pick as already saved, so confirming it in state 3 skips
                        // saveRemoteUser.
                        fromRecent=true;
                        state=3;
                    }
                    else if(isTouchInside(event, 140, 545, 200, 54) && anotherPressFrames==5)		//boton de otro jugador; asegurarse que realmente hubo un down en el mismo lugar
                    {
                        anotherPressFrames=0;

                        context.showPopup(1);
                        return;
                    }

                    // Every touch-up clears all five row and cross offsets and the button press,
                    // whatever was hit.
                    anotherPressFrames=0;
                    nameOffsets[0]=0;
                    nameOffsets[1]=0;
                    nameOffsets[2]=0;
                    nameOffsets[3]=0;
                    nameOffsets[4]=0;
                    buttonOffsets[0]=0;
                    buttonOffsets[1]=0;
                    buttonOffsets[2]=0;
                    buttonOffsets[3]=0;
                    buttonOffsets[4]=0;
                }

                if(event.type == 0)
                {
                    // The press checks mirror the release checks above, so the row shifted on
                    // screen is the same one a release there acts on.
                    if(isTouchInside(event, 360, 235, 60, nPlayers*60))		//boton de eliminar
                    {
                        int index=(event.y-235)/60;
                        buttonOffsets[index]=5;
                    }
                    else if(isTouchInside(event, 60, 235, 360, nPlayers*60))				//nombre del jugador
                    {
                        int index=(event.y-235)/60;
                        nameOffsets[index]=5;
                    }
                    else if(isTouchInside(event, 140, 545, 200, 54))		//boton de otro jugador
                        anotherPressFrames=5;
                }
            }
        }
        else if(state==100)
        {
            // Same polling as state 1, but the state is left at 100 afterwards.
            if(context.getNetworkClient().state== NetworkClient.ConnectionState.Ready)
            {
                context.getNetworkClient().state= NetworkClient.ConnectionState.Idle;

                ((ElBurro)context).handleAuthResult(0);
            }
            else if(context.getNetworkClient().state== NetworkClient.ConnectionState.Error || context.getNetworkClient().state== NetworkClient.ConnectionState.Timeout)
            {
                context.getNetworkClient().state= NetworkClient.ConnectionState.Idle;
                ((ElBurro)context).handleAuthResult(1);
            }
        }
    }

    /**
     * Bounds are strict on both sides. For x 60 and w 360, event.x must be from 61 to 418, so
     * touches on the edge pixels miss.
     */
    private boolean isTouchInside(TouchEvent event, int x, int y, int w, int h) {
        return event.x > x && event.x < x + w - 1 && event.y > y && event.y < y + h - 1;
    }

    @Override
    public void render(float deltaTime) {
        Graphics g = context.getGraphics();
        g.clear();
        // Each state draws over this shared background, with its heading at y 219.
        g.drawImage(Assets.matchesBackground, 60, 185, 255);

        if(state==2)
        {
            g.drawText(context.getString(R.string.opponent),70,219,-15689134,28);
            g.drawText(context.getString(R.string.searchingOpp), 70, 278, -5592406, 20);
        }
        else if(state==3)
        {
            g.drawText(context.getString(R.string.opponent),70,219,-15689134,28);
            // The text is drawn twice, black one pixel lower and to the right, then white, to give
            // a shadow. The press offset moves both copies.
            g.drawText(opponentNames, 71+nameOffsets[0], 276+nameOffsets[0], Color.BLACK, 24);
            g.drawText(opponentNames, 70+nameOffsets[0], 275+nameOffsets[0], Color.WHITE, 24);
            g.drawLine(60,294,420,294,-13619152);
            g.drawLine(60,295,420,295,-10132123);
        }
        else if(state==4)
        {
            g.drawText(context.getString(R.string.opponent),70,219,-15689134,28);
            g.drawText(context.getString(R.string.oppNotFound), 70, 275, -5592406, 20);
            g.drawText(context.getString(R.string.youmay), 70, 299, -5592406, 20);
            String []splitted=opponentNames.split(",");

            int index=0;
            // splitted holds id,name pairs, so i steps by 2 and i+1 is each name. index counts
            // rows for the 59-pixel spacing that update's hit test also uses.
            for(int i=0;i<splitted.length;i+=2)
            {
                g.drawText(splitted[i+1],71+nameOffsets[index],346+index*59+nameOffsets[index],Color.BLACK,22);
                g.drawText(splitted[i+1],70+nameOffsets[index],345+index*59+nameOffsets[index],Color.WHITE,22);
                g.drawLine(60,365+index*59,420,365+index*59,-13619152);
                g.drawLine(60,366+index*59,420,366+index*59,-10132123);
                index++;
            }
        }
        else if(state==5)
        {
            g.drawText(context.getString(R.string.opponent),70,219,-15689134,28);
            g.drawText(opponentNames, 71, 276, Color.BLACK, 22);
            g.drawText(opponentNames, 70, 275, -13312, 22);
        }
        else if(state==6)
        {
            if(opponentNames.equals(""))
            {
                state=0; 	//cancelar la pantalla, pues no hay jugadores recientes
                return;
            }

            g.drawText(context.getString(R.string.rececent),70,219,-15689134,28);
            String []splitted=opponentNames.split(",");

            int index=0;
            for(int i=0;i<splitted.length;i+=2)
            {
                g.drawText(splitted[i+1],71+nameOffsets[index],271+index*60+nameOffsets[index],Color.BLACK,22);
                g.drawText(splitted[i+1],70+nameOffsets[index],270+index*60+nameOffsets[index],Color.WHITE,22);
                g.drawLine(60,290+index*60,420,290+index*60,-13619152);
                g.drawLine(60,291+index*60,420,291+index*60,-10132123);

                // One cross per row inside the delete column that update tests from x 360, at the
                // same 60-pixel pitch.
                g.drawImage(Assets.crossImage, 380+buttonOffsets[index],255+index*60+buttonOffsets[index], 255);
                index++;
            }
            // The press offset shifts the button and its label by 5 while it is held.
            g.drawImage(Assets.buttonsBackground, 140+anotherPressFrames,545+anotherPressFrames, 255);

            String another=context.getString(R.string.another);
            g.drawTextBox(another, anotherPressFrames,  480+anotherPressFrames, 580+anotherPressFrames, 200, Color.WHITE, 24);
        }
        else
        {
            // Default view for state 0 and for the polling states 1 and 100. The options are drawn
            // at y 370 and 470, inside the release regions update checks from y 235 and y 385.
            g.drawText(context.getString(R.string.chooseOpp),70,219,-15689134,28);

            g.drawImage(Assets.opponentImage, 90,315, 255);
            g.drawText(context.getString(R.string.machine), 221+nameOffsets[0], 371+nameOffsets[0], Color.BLACK, 24);
            g.drawText(context.getString(R.string.machine), 220+nameOffsets[0], 370+nameOffsets[0], Color.WHITE, 24);
            g.drawText(context.getString(R.string.another), 221+nameOffsets[1], 471+nameOffsets[1], Color.BLACK, 24);
            g.drawText(context.getString(R.string.another), 220+nameOffsets[1], 470+nameOffsets[1], Color.WHITE, 24);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean handleBack() {
        // Every branch returns true, so back is always consumed. From the menu or auth polling it
        // resets the network client and goes to the match list. From a list or message it returns
        // to the menu. In states 1 and 2 nothing else happens.
        if(state==0 || state==100)
        {
            context.getNetworkClient().state = NetworkClient.ConnectionState.Idle;
            context.setScreen(new MatchListScreen(context));
            return true;
        }
        else if(state==3 || state==4 || state==5 || state==6)
        {
            state=0;
            return true;
        }
        else
            return true;
    }
}
