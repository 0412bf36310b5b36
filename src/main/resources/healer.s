# healer (town): revive, cure poison, lift a curse, for a fee
function init
    self.initSprite "/npc/man.png" "/npc/man.sprite"
    self.setName "方丈"
    self.setAlive true

function touchScript
    main.helpPerson 1
    main.setGameState 12
    map.setState 3
