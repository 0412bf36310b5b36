# job master (town): job change; the first visit also opens the advanced change to 武侠
function init
    self.initSprite "/npc/man.png" "/npc/man.sprite"
    self.setName "道长"
    self.setAlive true

function touchScript
    n = data.getMainLabel 2
    if n == 1 goto change
    main.actorTransfer "武侠"
    data.setMainLabel 2 1
:change
    main.setGameState 13
    map.setState 3
