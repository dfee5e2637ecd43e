/*
 * Moves one player's piece along the board path a cell at a time, driven by the state byte that
 * update() and animationEnded() switch on. moveTo sets a screen target with per-frame steps; state
 * 7 walks those steps and, on reaching each cell, asks the board for the next cell, captures
 * pieces of other players and claims the new cell. Captured pieces go through sendHome, which
 * either snaps them to a free home cell or, in the alternate mode, runs a four-phase lift, carry
 * and drop that also moves the board's pointer. update's return codes tell the caller what
 * happened in this frame.
 */
package unnamed;

import app.App;

// A game piece moving cell by cell along the board path.
public final class Walker extends Entity
{
    public GameScreen board;
    /**
     * Occupant indices are compared as index >> 2 against this value, so each run of four
     * consecutive indices belongs to one player.
     */
    public int player;
    public int pieceIndex;
    public boolean blocked;
    public boolean bouncing;
    public boolean arrived;
    public boolean ignoreSafeCell;
    /**
     * Cell index on the board; cells below 16 allow only one move out, 84 and up can turn the walk
     * back, and 112 and up count as arrived.
     */
    public int position;
    public int destination;
    public int stepsLeft;
    public int screenX;
    public int screenY;
    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;
    public int homePhase;
    public boolean pendingStop;
    public Animation animation;
    public int animFlags;
    public int animBase;
    /**
     * Doubles as an offset: the animation started is state + animBase, except in startRecover.
     */
    public byte state;

    public Walker(int position, GameScreen board, int player, int pieceIndex)
    {
        this.board = board;
        this.position = position;
        this.player = player;
        this.pieceIndex = pieceIndex;
    }

    // Advances the piece by one frame. Returns 0, or 1 when it reached the
    // end of the path, 2 when it stopped with pendingStop set, 3 when it
    // captures a piece, 5 when it is back on its home cell.
    public final int update()
    {
        // Only idle, walking and returning states change per frame; the others wait for
        // animationEnded().
        switch (state)
        {
            case 0:
                if (App.nextRandom(4000) == 1)
                {
                    playIdleVariant();
                }
                break;
            // Each axis stops only when its coordinate equals the target exactly.
            case 7:
                screenX += stepX;
                screenY += stepY;
                if (screenX == targetX)
                {
                    stepX = 0;
                }
                if (screenY == targetY)
                {
                    stepY = 0;
                }
                if (stepX == 0 && stepY == 0)
                {
                    if (stepsLeft > 0)
                    {
                        // Leaving a cell below 16 forces a single move: e.g. stepsLeft 6 becomes
                        // 0, the move below makes it -1, and the next arrival stops the walk.
                        if (position < 16)
                        {
                            stepsLeft = 0;
                        }
                        int next = board.nextCell(position, bouncing, stepsLeft, player);
                        // Columns 4 and 5 hold occupant index plus one, so -1 here means the slot
                        // is empty.
                        int firstOccupant = board.trackCells[next][4] - 1;
                        int secondOccupant = board.trackCells[next][5] - 1;
                        // Captures are checked only on the final step into an occupied cell.
                        if (stepsLeft <= 1 && firstOccupant >= 0)
                        {
                            // With two occupants, at least one of another player, the second slot
                            // is captured first if it is foreign, otherwise the first.
                            if (secondOccupant >= 0 && (secondOccupant >> 2 != player || firstOccupant >> 2 != player))
                            {
                                if (secondOccupant >> 2 != player)
                                {
                                    board.pawns[board.pawnSlots[secondOccupant]].knockOut(true);
                                    if (position >= 16)
                                    {
                                        startAttack();
                                    }
                                    else
                                    {
                                        // stepsLeft was zeroed above for cells below 16; adding
                                        // one back keeps the move out still owed.
                                        stepsLeft++;
                                        startRecover();
                                    }
                                    return 3;
                                }
                                board.pawns[board.pawnSlots[firstOccupant]].knockOut(true);
                                if (position >= 16)
                                {
                                    startAttack();
                                }
                                else
                                {
                                    stepsLeft++;
                                    startRecover();
                                }
                                return 3;
                            }
                            // A single foreign occupant is captured only while column 3 of the
                            // cell is 0; own pieces are simply joined.
                            if (firstOccupant >> 2 != player && board.trackCells[next][3] == 0)
                            {
                                startAttack();
                                board.pawns[board.pawnSlots[firstOccupant]].knockOut(true);
                                return 3;
                            }
                        }
                        // The old cell is released before the new one is claimed, so the piece
                        // never holds two cells.
                        stepsLeft--;
                        board.releaseCell(position, pieceIndex);
                        // From cell 84 up, a next cell with a lower index means the path turned
                        // back; bouncing is passed to nextCell until the walk ends.
                        if (next < position && position >= 84)
                        {
                            bouncing = true;
                        }
                        position = next;
                        // The slot returned places pieces sharing a cell at different screen
                        // points.
                        int slot = board.claimCell(position, pieceIndex, stepsLeft);
                        moveTo(board.cellX(position, slot), board.cellY(position, slot), false);
                        break;
                    }
                    // arrived makes this report happen once: the piece stays in state 7 with zero
                    // steps, and on the next frame falls through to the stop below.
                    if (!arrived && position >= 112)
                    {
                        arrived = true;
                        return 1;
                    }
                    bouncing = false;
                    // ignoreSafeCell suppresses state 2 for one stop only; it is cleared right
                    // after.
                    if (board.isCellPairLinked(position) && !ignoreSafeCell)
                    {
                        state = 2;
                    }
                    else
                    {
                        state = 0;
                    }
                    ignoreSafeCell = false;
                    animBase = board.cellHighNibble(position, false);
                    animFlags = board.cellLowNibble(position, false);
                    board.spriteList.startAnimation(this, animation, state + animBase, animFlags | 0x20, 0, 1);
                    // pendingStop is one-shot and reported as 2 only after the stop animation has
                    // started.
                    if (pendingStop)
                    {
                        pendingStop = false;
                        return 2;
                    }
                }
                break;
            case 8:
            case 9:
                // Being carried back to the home cell
                switch (homePhase)
                {
                    case 0:
                        // Halves the pointer's height each frame, e.g. 20, 10, 5, 2, 1, 0, before
                        // the lift starts.
                        board.pointer.elevation = (short) (board.pointer.elevation >> 1);
                        if (board.pointer.elevation <= 0)
                        {
                            startReturn();
                            board.pointer.transform = 2;
                            homePhase++;
                        }
                        break;
                    case 1:
                        // Piece and pointer rise 3 per frame; from 0 the piece is clamped at 20
                        // after seven frames while the pointer reaches 21, and phase 3 brings both
                        // back to 0 in seven frames.
                        elevation += 3;
                        board.pointer.elevation += 3;
                        if (elevation >= 20)
                        {
                            elevation = 20;
                            homePhase++;
                        }
                        break;
                    case 2:
                        // Carries the piece along the steps that sendHome's moveTo set up.
                        screenX += stepX;
                        screenY += stepY;
                        if (screenX == targetX)
                        {
                            stepX = 0;
                        }
                        if (screenY == targetY)
                        {
                            stepY = 0;
                        }
                        if (stepX == 0 && stepY == 0)
                        {
                            homePhase++;
                        }
                        break;
                    case 3:
                        elevation -= 3;
                        board.pointer.elevation -= 3;
                        if (elevation <= 0)
                        {
                            elevation = 0;
                            board.pointer.transform = 1;
                            // Ends the carry that sendHome started by making this piece the
                            // selected pawn.
                            board.selectedPawn = null;
                            resetIdle();
                            return 5;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    // Sets the screen position to move to; instant places the piece there at once.
    public final void moveTo(int targetX, int targetY, boolean instant)
    {
        this.targetX = targetX;
        this.targetY = targetY;
        if (instant)
        {
            screenX = targetX;
            screenY = targetY;
            return;
        }
        stepX = GameScreen.stepToward(screenX, targetX);
        stepY = GameScreen.stepFrom(screenY, targetY);
        int flags = this.animFlags;
        int base = this.animBase;
        // A straight move picks the facing: up is base 16 flags 0, down base 0 flags 0, right base
        // 0 flags 1, left base 16 flags 1; diagonal moves keep the current one.
        if (targetX == screenX)
        {
            if (targetY < screenY)
            {
                base = 16;
                flags = 0;
            }
            else
            {
                base = 0;
                flags = 0;
            }
        }
        else if (targetY == screenY)
        {
            if (targetX > screenX)
            {
                base = 0;
                flags = 1;
            }
            else
            {
                base = 16;
                flags = 1;
            }
        }
        // The walk animation is restarted only on a change of facing or when not already walking,
        // so cells in one direction play on uninterrupted.
        if (state != 7 || this.animFlags != flags || base != this.animBase)
        {
            this.animBase = base;
            this.animFlags = flags;
            startWalk();
        }
    }

    // The piece is captured; without animations it goes home at once.
    public final void knockOut(boolean z)
    {
        // Outside the alternate mode there is no knock animation; the piece is placed home at
        // once.
        if (GameScreen.currentMode != GameScreen.modeAlternate)
        {
            sendHome();
            return;
        }
        state = 6;
        // z selects flag 64 instead of 32 for the knock animation.
        board.spriteList.startAnimation(this, animation, state + animBase, animFlags | (z ? 64 : 32), 0, 1);
    }

    private void startAttack()
    {
        if (GameScreen.currentMode != GameScreen.modeAlternate)
        {
            return;
        }
        // The attack pose uses the cell's alternate nibbles (true) rather than the idle ones.
        animBase = board.cellHighNibble(position, true);
        animFlags = board.cellLowNibble(position, true);
        state = 5;
        board.spriteList.startAnimation(this, animation, state + animBase, animFlags | 0x40, 0, 1);
    }

    public final void startWalk()
    {
        state = 7;
        board.spriteList.startAnimation(this, animation, state + animBase, animFlags | 0x20, 0, 1);
    }

    public final void playSelected()
    {
        state = 1;
        board.spriteList.startAnimation(this, animation, state + animBase, animFlags | 0x40, 0, 1);
    }

    private void resetIdle()
    {
        state = 0;
        animBase = board.cellHighNibble(position, false);
        animFlags = board.cellLowNibble(position, false);
        board.spriteList.startAnimation(this, animation, state + animBase, animFlags | 0x20, 0, 1);
    }

    private void startRecover()
    {
        if (GameScreen.currentMode != GameScreen.modeAlternate)
        {
            return;
        }
        state = 10;
        // Plays animBase without adding state, so the animation index does not include 10.
        board.spriteList.startAnimation(this, animation, animBase, animFlags | 0x20, 0, 1);
    }

    private void playIdleVariant()
    {
        state = 4;
        board.spriteList.startAnimation(this, animation, state + animBase, animFlags | 0x40, 0, 2);
    }

    private void startReturn()
    {
        state = 8;
        board.spriteList.startAnimation(this, animation, state + animBase, animFlags | 0x20, 0, 2);
    }

    // Called when the current animation has finished.
    public final void animationEnded()
    {
        switch (state)
        {
            case 1:
                resetIdle();
                break;
            case 4:
                resetIdle();
                return;
            // After the attack the walker goes into the recover state, which only the alternate
            // mode reaches.
            case 5:
                startRecover();
                return;
            case 6:
                {
                    // sendHome sets state 8; it is replaced by 9, which update handles the same
                    // way.
                    sendHome();
                    state = 9;
                    board.spriteList.startAnimation(this, animation, state + animBase, animFlags | 0x20, 0, 1);
                    return;
                }
            default:
                break;
        }
    }

    // Puts the piece back on its home cell; returns false when it is carried
    // there by an animation, true when it was placed at once.
    public final boolean sendHome()
    {
        // The home cell comes from findFreeSlot and the piece is always drawn at slot 0, ignoring
        // claimCell's result.
        board.releaseCell(position, pieceIndex);
        position = board.findFreeSlot(player);
        board.claimCell(position, pieceIndex, 0);
        if (GameScreen.currentMode == GameScreen.modeAlternate)
        {
            moveTo(board.cellX(position, 0), board.cellY(position, 0), false);
            state = 8;
            elevation = 0;
            homePhase = 0;
            // The pointer starts at the piece's y as its height, which phase 0 then halves down to
            // 0.
            board.pointer.elevation = (short) y;
            board.pointer.status = 2;
            board.pointer.transform = 1;
            board.pointer.y = y - 1;
            board.pointer.x = x;
            board.selectedPawn = this;
            return false;
        }
        moveTo(board.cellX(position, 0), board.cellY(position, 0), true);
        state = 0;
        return true;
    }
}
